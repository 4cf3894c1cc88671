/*
 * Plays a reader on a loopback TCP port. Each connection gets a daemon thread that reads frames
 * and answers each command from in-memory state, and the reader can also send identification
 * requests to the server address written into it. Unlike a real reader, its serial, MAC and
 * version text are derived from the port, and an enrolled template is pseudo-random bytes seeded
 * from the serial and the enrolment count, not data from a scan.
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for a BioSmart reader (a device). It is not the real reader: it answers the commands
 * the BioSmart server sends, in the layouts the server's device handlers and packet builders use,
 * and builds every answer from its own state: model, serial, network and identity mode, network
 * parameters and a user table. It can also send identification requests to the server.
 * <p>
 * Frames: 0x81, 4-byte header, command byte, data, CRC-16 (reflected polynomial 0xA001, start
 * 0xFFFF, over header, command and data; low byte first), 0x82. Inside a frame 0x81, 0x82 and 0x83
 * are preceded by the escape byte 0x83.
 * <p>
 * Run: java stubs/device/DeviceStandIn.java MODEL LOCAL|NETWORK|SERVER PORT [--identity 0|1]
 * [--server HOST:PORT] [--delay MS], MODEL one of BIOSMART_4, BIOSMART_5, BIOSMART_WTC2,
 * BIOSMART_PV_WTC2. Commands: users | card NUMBER_HEX | identify FILE [KEY_HEX] | quit.
 * Identification requests go to the server address written into the device (or given by --server).
 */
public class DeviceStandIn {
    public enum Model { BIOSMART_4, BIOSMART_5, BIOSMART_WTC2, BIOSMART_PV_WTC2 }
    public enum NetworkMode { LOCAL, NETWORK, SERVER }

    public static final int INIT = 0x08;
    public static final int DEVICE_INFO_FP = 0x11;
    public static final int ADD_USER = 0x20;
    public static final int DELETE_USER = 0x21;
    public static final int ADD_USER_TEMPLATE = 0xA0;
    public static final int TEMPLATE_ENROLL = 0xA5;
    public static final int WRITE_NETWORK_PARAMETERS = 0xC0;
    public static final int READ_NETWORK_PARAMETERS = 0xC1;
    public static final int DEVICE_INFO = 0xC3;
    public static final int READ_SYSTEM_PARAMETERS = 0xD0;
    public static final int BS4_IDENT_TEMPLATE = 0xC4;
    public static final int BS4_IDENT_CARD_ONLY = 0xC6;
    public static final int WTC2_IDENT_CARD_ONLY = 0xCA;
    public static final int WTC2_IDENT_TEMPLATE = 0xCC;
    public static final int PV_IDENTIFICATION = 0xCE;
    public static final int FP_TEMPLATE_SIZE = 384;
    public static final int PV_TEMPLATE_SIZE = 1024;
    public static final int PV_TEMPLATE_FORMAT = 2;
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static final int FP_NAME_LENGTH = 18;
    private static final int PV_NAME_LENGTH = 108;

    /** A frame: header, command code and data, without framing, CRC and escapes. */
    public static class Frame {
        public final int header;
        public final int code;
        public final byte[] data;

        public Frame(int header, int code, byte[] data) {
            this.header = header;
            this.code = code;
            this.data = data;
        }

        @Override
        public String toString() {
            return String.format("frame code=0x%X header=0x%08X data=%s", code, header, HexFormat.of().formatHex(data));
        }
    }

    /** A user in the device's table. */
    public static class User {
        public final String id;
        public final byte[] key;
        public final String name;
        public final List<byte[]> templates = new ArrayList<>();

        User(String id, byte[] key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        @Override
        public String toString() {
            return "user " + id + ": key " + (key == null ? "-" : HexFormat.of().formatHex(key)) + ", name '" + name
                    + "', templates " + templates.size();
        }
    }

    private final Model mModel;
    private final NetworkMode mNetworkMode;
    private final int mPort;
    private final int mSerial;
    private int mIdentityMode = 0;
    private final byte[] mDeviceIp = {127, 0, 0, 1};
    private final byte[] mMac;
    private byte[] mServerIp = new byte[4];
    private int mServerPort = 0;
    private volatile long mDelayMs = 0;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final List<Integer> mReceived = Collections.synchronizedList(new ArrayList<>());
    private int mNetworkWrites = 0;
    private int mEnrolls = 0;
    private byte[] mLastEnrolled;
    private ServerSocket mServer;
    private Thread mAcceptor;
    private final List<Socket> mConnections = Collections.synchronizedList(new ArrayList<>());

    public DeviceStandIn(Model model, NetworkMode networkMode, int port, String... options) {
        mModel = model;
        mNetworkMode = networkMode;
        mPort = port;
        mSerial = model == Model.BIOSMART_4 ? port & 0xFFFF : 0xD1000000 | port;
        mMac = new byte[] {2, 0, 0, 0, (byte) (port >> 8), (byte) port};
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "--identity": mIdentityMode = Integer.parseInt(options[++i]); break;
                case "--delay": mDelayMs = Long.parseLong(options[++i]); break;
                case "--server":
                    String[] hostPort = options[++i].split(":");
                    try {
                        mServerIp = InetAddress.getByName(hostPort[0]).getAddress();
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                    mServerPort = Integer.parseInt(hostPort[1]);
                    break;
                default: throw new IllegalArgumentException("Unknown option: " + options[i]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(Model.valueOf(args[0]), NetworkMode.valueOf(args[1]),
                Integer.parseInt(args[2]), Arrays.copyOfRange(args, 3, args.length));
        device.start();
        System.out.println(device.mModel + " stand-in in " + device.mNetworkMode + " mode listening on 127.0.0.1:" + device.mPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "users":
                        device.getUsers().forEach(System.out::println);
                        break;
                    case "card":
                        device.identifyCard(Long.parseLong(words[1], 16)).forEach(System.out::println);
                        break;
                    case "identify":
                        device.identifyTemplate(words.length > 2 ? Long.parseLong(words[2], 16) : 0,
                                Files.readAllBytes(Path.of(words[1]))).forEach(System.out::println);
                        break;
                    case "quit":
                        device.stop();
                        return;
                    case "":
                        break;
                    default:
                        System.out.println("Commands: users | card NUMBER_HEX | identify FILE [KEY_HEX] | quit");
                }
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
    }

    public void start() throws IOException {
        // Binds to the loopback address only, so, unlike a networked reader, it cannot be reached
        // from another host.
        mServer = new ServerSocket(mPort, 5, InetAddress.getLoopbackAddress());
        mAcceptor = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    mConnections.add(socket);
                    Thread reader = new Thread(() -> serve(socket), "device-" + mPort);
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // server socket closed
                }
            }
        }, "device-acceptor-" + mPort);
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    public void stop() throws IOException {
        mServer.close();
        try {
            // the port is free only once the acceptor's accept() has returned
            mAcceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (mConnections) {
            for (Socket socket : mConnections) {
                socket.close();
            }
        }
    }

    /** Waits this long before each answer. */
    public void setDelay(long delayMs) {
        mDelayMs = delayMs;
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(mUsers.values());
    }

    /** The command codes received from the server, in order. */
    public List<Integer> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    public synchronized InetSocketAddress getServerAddress() throws IOException {
        return new InetSocketAddress(InetAddress.getByAddress(mServerIp), mServerPort);
    }

    public synchronized int getNetworkWrites() {
        return mNetworkWrites;
    }

    public synchronized byte[] getLastEnrolled() {
        return mLastEnrolled;
    }

    // ---------- Answers to the server ---------- //

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream()) {
            OutputStream out = socket.getOutputStream();
            Frame request;
            while ((request = readFrame(in)) != null) {
                mReceived.add(request.code);
                Frame reply = answer(request);
                if (mDelayMs > 0) {
                    Thread.sleep(mDelayMs);
                }
                out.write(encode(reply));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // connection closed
        }
    }

    private synchronized Frame answer(Frame request) {
        ByteBuffer data = ByteBuffer.wrap(request.data);
        switch (request.code) {
            case DEVICE_INFO:
                if (mModel == Model.BIOSMART_4) {
                    return reply(request, ERROR);
                }
                // the server reads the serial from the header, least significant byte first
                return new Frame(Integer.reverseBytes(mSerial), DEVICE_INFO, zeroTerminated(deviceName()));
            case DEVICE_INFO_FP:
                if (mModel != Model.BIOSMART_4) {
                    return reply(request, ERROR);
                }
                // the 16-bit serial least significant byte first, then the request's host word
                return new Frame(Short.toUnsignedInt(Short.reverseBytes((short) mSerial)) << 16 | request.header & 0xFFFF, DEVICE_INFO_FP,
                        concat(new byte[] {OK}, deviceName().getBytes(StandardCharsets.UTF_8)));
            case READ_SYSTEM_PARAMETERS:
                return new Frame(request.header, request.code, systemParameters());
            case READ_NETWORK_PARAMETERS:
                return new Frame(request.header, request.code, networkParameters());
            case WRITE_NETWORK_PARAMETERS:
                if (mModel == Model.BIOSMART_PV_WTC2 ? request.data.length < 30 : request.data.length < 26) {
                    return reply(request, ERROR);
                }
                data.position(6);
                data.get(mServerIp);
                mServerPort = Short.toUnsignedInt(data.order(ByteOrder.LITTLE_ENDIAN).getShort());
                mNetworkWrites++;
                System.out.println("Server address written: " + ip(mServerIp) + ":" + mServerPort);
                return reply(request, OK);
            case INIT:
                mUsers.clear();
                System.out.println("Initialised, user table cleared.");
                return reply(request, OK);
            case DELETE_USER:
                User deleted = mUsers.remove(hex(request.data));
                System.out.println(deleted == null ? "Delete: no user " + hex(request.data) : "Deleted " + deleted);
                return reply(request, deleted == null ? ERROR : OK);
            case ADD_USER:
                User user = readUser(data);
                mUsers.put(user.id, user);
                System.out.println("Added " + user);
                return reply(request, OK);
            case ADD_USER_TEMPLATE:
                return reply(request, addTemplate(data) ? OK : ERROR);
            case TEMPLATE_ENROLL:
                mLastEnrolled = new byte[mModel == Model.BIOSMART_PV_WTC2 ? PV_TEMPLATE_SIZE : FP_TEMPLATE_SIZE];
                new Random(31L * mSerial + ++mEnrolls).nextBytes(mLastEnrolled);
                System.out.println("Enrolled template " + mEnrolls + ", " + mLastEnrolled.length + " bytes.");
                return new Frame(request.header, request.code, mLastEnrolled);
            default:
                return reply(request, ERROR);
        }
    }

    private String deviceName() {
        String name = mModel == Model.BIOSMART_4 ? "BIOSMART 4" : mModel == Model.BIOSMART_5 ? "BIOSMART 5"
                : mModel == Model.BIOSMART_WTC2 ? "BIOSMART WTC2" : "BIOSMART PV WTC2";
        return name + " v1.0." + (mPort % 100);
    }

    private byte[] systemParameters() {
        int networkMode = mNetworkMode.ordinal();
        if (mModel != Model.BIOSMART_PV_WTC2) {
            return new byte[] {OK, (byte) mIdentityMode, (byte) networkMode};
        }
        byte[] parameters = new byte[44];
        // the palm-vein reader numbers LOCAL and NETWORK the other way round
        parameters[21] = (byte) (networkMode < 2 ? networkMode ^ 1 : networkMode);
        parameters[43] = (byte) mIdentityMode;
        return parameters;
    }

    private byte[] networkParameters() {
        boolean palmVein = mModel == Model.BIOSMART_PV_WTC2;
        ByteBuffer buf = ByteBuffer.allocate(palmVein ? 31 : 26);
        if (palmVein) {
            buf.put((byte) OK);
        }
        buf.put(mDeviceIp);
        buf.order(ByteOrder.LITTLE_ENDIAN).putShort((short) mPort).order(ByteOrder.BIG_ENDIAN);
        buf.put(mServerIp);
        buf.order(ByteOrder.LITTLE_ENDIAN).putShort((short) mServerPort).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(0xFFFFFF00); // mask
        buf.put(mDeviceIp); // gateway
        buf.put(mMac);
        if (palmVein) {
            buf.order(ByteOrder.LITTLE_ENDIAN).putInt(1500); // MTU
        }
        return buf.array();
    }

    private User readUser(ByteBuffer data) {
        byte[] id = new byte[4];
        data.get(id);
        byte[] key = new byte[4];
        if (mModel == Model.BIOSMART_PV_WTC2) {
            data.position(8);
            data.get(key);
            data.position(18);
            String last = text(data, PV_NAME_LENGTH);
            String first = text(data, PV_NAME_LENGTH);
            return new User(hex(id), key, String.join(" ", last, first, text(data, PV_NAME_LENGTH)).trim());
        }
        if (mModel == Model.BIOSMART_4) {
            data.position(8);
            return new User(hex(id), null, text(data, FP_NAME_LENGTH));
        }
        data.get(key);
        data.position(28);
        String last = text(data, FP_NAME_LENGTH);
        return new User(hex(id), key, (last + " " + text(data, FP_NAME_LENGTH)).trim());
    }

    private boolean addTemplate(ByteBuffer data) {
        byte[] id = new byte[4];
        data.get(id);
        User user = mUsers.get(hex(id));
        int size;
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (mModel == Model.BIOSMART_PV_WTC2) {
            data.position(6);
            size = data.getInt();
            data.position(16);
        } else if (mModel == Model.BIOSMART_4) {
            size = data.remaining();
        } else {
            size = Short.toUnsignedInt(data.getShort());
        }
        if (user == null || size != data.remaining()) {
            System.out.println("Template refused for user " + hex(id));
            return false;
        }
        byte[] template = new byte[size];
        data.get(template);
        user.templates.add(template);
        System.out.println("Template of " + size + " bytes added to user " + user.id);
        return true;
    }

    private static Frame reply(Frame request, int result) {
        return new Frame(request.header, request.code, new byte[] {(byte) result});
    }

    // ---------- Identification requests to the server ---------- //

    /** Card-only identification of a card number, as the card reader gives it (W26 in the upper 24 bits). */
    public List<Frame> identifyCard(long card) throws IOException {
        if (mModel == Model.BIOSMART_PV_WTC2) {
            return identifyPalm(card, PV_TEMPLATE_FORMAT, new byte[0]);
        }
        int code = mModel == Model.BIOSMART_4 ? BS4_IDENT_CARD_ONLY : WTC2_IDENT_CARD_ONLY;
        return request(new Frame(0, code, ByteBuffer.allocate(4).putInt((int) card).array()), 1);
    }

    /** Identification (key 0) or verification (the card's key) of a template. */
    public List<Frame> identifyTemplate(long key, byte[] template) throws IOException {
        if (mModel == Model.BIOSMART_PV_WTC2) {
            return identifyPalm(key, PV_TEMPLATE_FORMAT, template);
        }
        ByteBuffer data = ByteBuffer.allocate(8 + template.length);
        data.putInt((int) key).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 80).putShort((short) template.length).put(template);
        boolean bs4 = mModel == Model.BIOSMART_4;
        // the BS4 gets a 'template valid' reply, then the result
        return request(new Frame(0, bs4 ? BS4_IDENT_TEMPLATE : WTC2_IDENT_TEMPLATE, data.array()),
                bs4 && data.capacity() >= 392 ? 2 : 1);
    }

    /** Palm-vein request: key, 11 reserved bytes, quality, template format and size, template. */
    public List<Frame> identifyPalm(long key, int format, byte[] template) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(24 + template.length);
        data.putInt((int) key).position(15);
        data.put((byte) 80).order(ByteOrder.LITTLE_ENDIAN).putInt(format).putInt(template.length).put(template);
        return request(new Frame(mSerial, PV_IDENTIFICATION, data.array()), 1);
    }

    /** Sends a request to the identification server and returns its replies. */
    public List<Frame> request(Frame request, int replies) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(getServerAddress(), 5000);
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(encode(request));
            List<Frame> result = new ArrayList<>();
            for (int i = 0; i < replies; i++) {
                Frame reply = readFrame(socket.getInputStream());
                if (reply == null) {
                    break;
                }
                result.add(reply);
            }
            return result;
        }
    }

    // ---------- Frames ---------- //

    public static byte[] encode(Frame frame) {
        ByteBuffer body = ByteBuffer.allocate(7 + frame.data.length);
        body.putInt(frame.header).put((byte) frame.code).put(frame.data);
        int crc = crc16(body.array(), body.capacity() - 2);
        body.put((byte) crc).put((byte) (crc >> 8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x81);
        for (byte b : body.array()) {
            int value = b & 0xFF;
            if (value == 0x81 || value == 0x82 || value == 0x83) {
                out.write(0x83);
            }
            out.write(value);
        }
        out.write(0x82);
        return out.toByteArray();
    }

    /** Reads the next frame; null at the end of the stream. A frame with a wrong CRC is skipped. */
    public static Frame readFrame(InputStream in) throws IOException {
        while (true) {
            int value;
            do {
                value = in.read();
            } while (value != 0x81 && value >= 0);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while ((value = in.read()) != 0x82) {
                if (value == 0x83) {
                    value = in.read();
                }
                if (value < 0) {
                    return null;
                }
                body.write(value);
            }
            byte[] bytes = body.toByteArray();
            if (bytes.length < 7) {
                continue;
            }
            int crc = (bytes[bytes.length - 2] & 0xFF) | (bytes[bytes.length - 1] & 0xFF) << 8;
            if (crc != crc16(bytes, bytes.length - 2)) {
                System.out.println("Frame with wrong CRC skipped.");
                continue;
            }
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            return new Frame(buf.getInt(), buf.get() & 0xFF, Arrays.copyOfRange(bytes, 5, bytes.length - 2));
        }
    }

    static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    // ---------- Helpers ---------- //

    private static String text(ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    private static byte[] zeroTerminated(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static String ip(byte[] address) {
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }
}
