package gate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ACS gate server, the host that commands the BioSmart server. It is not the real
 * gate: it only speaks the gate protocol as the service's gate code reads and writes it.
 * <p>
 * Frames: 4-byte length that counts itself, then type, transaction id and code (4 bytes each,
 * big-endian), then the payload. It listens on 127.0.0.1:3308, answers the login and lets a person
 * (or a test) send update, enroll, identify and rewrite requests; replies are printed.
 * <p>
 * Login scheme, the same as the service's Crypto: the request carries SHA-256 of the UTF-8 gate
 * password; a wrong hash gets the 4-byte error reply. The accepted reply is AES-256/CBC/PKCS5 with
 * the key SHA-256("key:" + password) and a random IV sent as its first 16 bytes. Its plain text:
 * result 0 (4 bytes), the service's 36-character instance id, DB type (4 bytes), the DB host
 * (zero-terminated, not for DB type 1, which means 127.0.0.1), DB port (4 bytes), then user,
 * password and ACS version, zero-terminated.
 * <p>
 * Run: java stubs/gate/GateStandIn.java [--password P] [--db-type 1|3] [--db-host H] [--db-port N]
 * [--db-user U] [--db-password P] [--short-reply]. --short-reply ends the login reply before the
 * DB port. Commands: update | enroll IP PORT | identify FILE [QUALITY [LENGTH]] | rewrite [IP PORT]
 * | quit
 */
public class GateStandIn {
    public static final int PORT = 3308;
    public static final int TYPE_ASYNC = 0;
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    public static final int REQUEST_LOGIN = 0x6b;
    public static final int RESPONSE_LOGIN = 0x6c;
    public static final int ASYNC_BS_UPDATE = 0xba;
    public static final int REQUEST_ENROLL_TEMPLATE = 0xbb;
    public static final int RESPONSE_ENROLL_TEMPLATE = 0xbc;
    public static final int REQUEST_IDENTIFY_TEMPLATE = 0xd7;
    public static final int RESPONSE_IDENTIFY_TEMPLATE = 0xd8;
    public static final int ASYNC_BS_REWRITE = 0xdc;
    /** Error code of the login reply to a wrong password. */
    public static final int LOGIN_REFUSED = 1;
    private static final int INSTANCE_ID_LENGTH = 36;

    /** One frame: its type, transaction id, code and payload. */
    public static class Frame {
        public final int type;
        public final int trid;
        public final int code;
        public final byte[] data;

        Frame(int type, int trid, int code, byte[] data) {
            this.type = type;
            this.trid = trid;
            this.code = code;
            this.data = data;
        }

        @Override
        public String toString() {
            ByteBuffer buf = ByteBuffer.wrap(data);
            if (code == RESPONSE_ENROLL_TEMPLATE) {
                return data.length == 1
                        ? "enroll reply trid=" + trid + ": code " + data[0]
                        : "enroll reply trid=" + trid + ": code 0, template length " + data.length;
            }
            if (code == RESPONSE_IDENTIFY_TEMPLATE && data.length >= 4) {
                return "identify reply trid=" + trid + ": status " + buf.getInt()
                        + (data.length >= 8 ? ", employee id " + buf.getInt() : "");
            }
            return String.format("frame type=%d trid=%d code=0x%X length=%d", type, trid, code, data.length);
        }
    }

    private String mPassword = "biosmart";
    private int mDbType = 3;
    private String mDbHost = "127.0.0.1";
    private int mDbPort = 3305;
    private String mDbUser = "root";
    private String mDbPassword = "";
    private String mVersion = "1.0.0.0";
    private boolean mShortReply = false;

    private final AtomicInteger mTrid = new AtomicInteger(1000);
    private final AtomicInteger mLogins = new AtomicInteger();
    private final Map<Integer, CompletableFuture<Frame>> mPending = new ConcurrentHashMap<>();
    private ServerSocket mServer;
    private Thread mAcceptor;
    private volatile Socket mClient;
    private volatile DataOutputStream mOut;

    public GateStandIn(String... args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--password": mPassword = args[++i]; break;
                case "--db-type": mDbType = Integer.parseInt(args[++i]); break;
                case "--db-host": mDbHost = args[++i]; break;
                case "--db-port": mDbPort = Integer.parseInt(args[++i]); break;
                case "--db-user": mDbUser = args[++i]; break;
                case "--db-password": mDbPassword = args[++i]; break;
                case "--short-reply": mShortReply = true; break;
                default: throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GateStandIn gate = new GateStandIn(args);
        gate.start();
        System.out.println("Gate stand-in listening on 127.0.0.1:" + PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "update":
                        gate.sendUpdate();
                        break;
                    case "enroll":
                        gate.enroll(words[1], Integer.parseInt(words[2]));
                        break;
                    case "identify":
                        byte[] template = Files.readAllBytes(Path.of(words[1]));
                        gate.identify(words.length > 2 ? Integer.parseInt(words[2]) : 100,
                                words.length > 3 ? Integer.parseInt(words[3]) : template.length, template);
                        break;
                    case "rewrite":
                        gate.rewrite(words.length > 2 ? words[1] : null, words.length > 2 ? Integer.parseInt(words[2]) : -1);
                        break;
                    case "quit":
                        gate.stop();
                        return;
                    case "":
                        break;
                    default:
                        System.out.println("Commands: update | enroll IP PORT | identify FILE [QUALITY [LENGTH]] | rewrite [IP PORT] | quit");
                }
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
    }

    public void start() throws IOException {
        mServer = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
        mAcceptor = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    closeClient();
                    mClient = socket;
                    mOut = new DataOutputStream(socket.getOutputStream());
                    Thread reader = new Thread(() -> read(socket), "gate-reader");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // server socket closed
                }
            }
        }, "gate-acceptor");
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
        closeClient();
    }

    public int getLoginCount() {
        return mLogins.get();
    }

    public void sendUpdate() throws IOException {
        send(TYPE_ASYNC, ASYNC_BS_UPDATE, new byte[0]);
    }

    /** Sends an enroll request for the device at ip:port; the reply is printed and completes the future. */
    public CompletableFuture<Frame> enroll(String ip, int port) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(zeroTerminated(ip));
        data.writeBytes(ByteBuffer.allocate(4).putInt(port).array());
        return request(REQUEST_ENROLL_TEMPLATE, data.toByteArray());
    }

    /** Sends an identify request: quality, the declared length, then the template bytes. */
    public CompletableFuture<Frame> identify(int quality, int length, byte[] template) throws IOException {
        return request(REQUEST_IDENTIFY_TEMPLATE,
                ByteBuffer.allocate(8 + template.length).putInt(quality).putInt(length).put(template).array());
    }

    /** Asks the service to reset the device at ip:port, or all devices when ip is null. */
    public void rewrite(String ip, int port) throws IOException {
        byte[] address = ip == null ? new byte[0] : zeroTerminated(ip);
        send(TYPE_ASYNC, ASYNC_BS_REWRITE, ip == null ? address
                : ByteBuffer.allocate(address.length + 4).put(address).putInt(port).array());
    }

    private CompletableFuture<Frame> request(int code, byte[] data) throws IOException {
        int trid = mTrid.incrementAndGet();
        CompletableFuture<Frame> reply = new CompletableFuture<>();
        mPending.put(trid, reply);
        send(TYPE_REQUEST, trid, code, data);
        return reply.orTimeout(60, TimeUnit.SECONDS);
    }

    private void send(int type, int code, byte[] data) throws IOException {
        send(type, mTrid.incrementAndGet(), code, data);
    }

    private void send(int type, int trid, int code, byte[] data) throws IOException {
        DataOutputStream out = mOut;
        if (out == null) {
            throw new IOException("The service is not connected.");
        }
        synchronized (this) {
            out.writeInt(16 + data.length);
            out.writeInt(type);
            out.writeInt(trid);
            out.writeInt(code);
            out.write(data);
            out.flush();
        }
    }

    private void read(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                int length = in.readInt();
                int type = in.readInt();
                int trid = in.readInt();
                int code = in.readInt();
                byte[] data = new byte[length - 16];
                in.readFully(data);
                Frame frame = new Frame(type, trid, code, data);
                if (code == REQUEST_LOGIN) {
                    login(frame);
                    continue;
                }
                System.out.println(frame);
                CompletableFuture<Frame> pending = mPending.remove(trid);
                if (pending != null) {
                    pending.complete(frame);
                }
            }
        } catch (IOException e) {
            System.out.println("Service connection closed.");
        }
    }

    private void login(Frame request) throws IOException {
        byte[] hash = Arrays.copyOfRange(request.data, request.data.length - 32, request.data.length);
        if (!MessageDigest.isEqual(hash, sha256(mPassword))) {
            System.out.println("Login refused: wrong password hash.");
            send(TYPE_RESPONSE, request.trid, RESPONSE_LOGIN, ByteBuffer.allocate(4).putInt(LOGIN_REFUSED).array());
            return;
        }
        // the instance id follows the 4-byte version in the request
        byte[] instanceId = Arrays.copyOfRange(request.data, 4, 4 + INSTANCE_ID_LENGTH);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(ByteBuffer.allocate(4).putInt(0).array());
        reply.writeBytes(instanceId);
        reply.writeBytes(ByteBuffer.allocate(4).putInt(mDbType).array());
        if (mDbType != 1) {
            reply.writeBytes(zeroTerminated(mDbHost));
        }
        if (!mShortReply) {
            reply.writeBytes(ByteBuffer.allocate(4).putInt(mDbPort).array());
            reply.writeBytes(zeroTerminated(mDbUser));
            reply.writeBytes(zeroTerminated(mDbPassword));
            reply.writeBytes(zeroTerminated(mVersion));
        }
        send(TYPE_RESPONSE, request.trid, RESPONSE_LOGIN, encrypt(reply.toByteArray()));
        System.out.println("Login accepted, login " + mLogins.incrementAndGet() + ".");
    }

    private byte[] encrypt(byte[] plain) throws IOException {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256("key:" + mPassword), "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(iv);
            out.writeBytes(cipher.doFinal(plain));
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void closeClient() throws IOException {
        Socket client = mClient;
        mOut = null;
        if (client != null) {
            client.close();
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zeroTerminated(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }
}
