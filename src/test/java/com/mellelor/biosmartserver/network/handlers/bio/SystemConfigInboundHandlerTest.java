/*
 * Checks how the system-parameters handler treats a device's answers to the read command. The
 * single byte 1 makes the handler send the read again, leaves the task open and calls no resolver.
 * The answer 0, 1, 2 completes the task with the device, sets its network mode and passes the
 * device to the changes resolver.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.service.BioSmartDeviceChangesResolver;
import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.protocol.BSCommonCommand;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.protocol.BioDeviceNetworkMode;
import com.mellelor.biosmartserver.task.device.SystemConfigDeviceTask;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

/**
 * J3: the system parameters of a device, as the device connection pool's pipeline hands them to
 * SystemConfigInboundHandler.
 */
class SystemConfigInboundHandlerTest {

    @Test
    void refusedReadIsAskedAgainAndTheTaskWaitsForTheAnswer() {
        List<BioSmartDevice> resolved = new ArrayList<>();
        // Records each device passed to resolve and does nothing else, so the test sees whether
        // and when the handler hands a device on. This override never uses the three constructor
        // arguments.
        BioSmartDeviceChangesResolver resolver = new BioSmartDeviceChangesResolver(null, null, null) {
            @Override
            public void resolve(@NotNull BioSmartDevice newDevice) {
                resolved.add(newDevice);
            }
        };
        BioSmartDevice device = new BioSmartDevice(5, 3, "127.0.0.1", 3405);
        device.setModel(BioDeviceModel.BIOSMART_4);
        SystemConfigDeviceTask task = new SystemConfigDeviceTask(device);
        EmbeddedChannel channel = new EmbeddedChannel(new SystemConfigInboundHandler(resolver));
        // The task is given to the channel, not to the handler's constructor, and it is set before
        // the first packet arrives.
        channel.attr(ChannelAttributes.DEVICE_TASK).set(task);
        int code = BSCommonCommand.READ_SYSTEM_PARAMETERS.value();

        channel.writeInbound(new BSCommonPacket(0, code, Unpooled.wrappedBuffer(new byte[] {1})));
        assertEquals(code, ((BSCommonPacket) channel.readOutbound()).getCommandCode(), "asked again");
        assertFalse(task.getFuture().isDone());
        assertEquals(List.of(), resolved);

        channel.writeInbound(new BSCommonPacket(0, code, Unpooled.wrappedBuffer(new byte[] {0, 1, 2})));
        // getNow(null) returns null while the future is pending, so this checks, without blocking,
        // that the task finished and that it carries the very device object created above.
        assertSame(device, task.getFuture().getNow(null));
        assertEquals(BioDeviceNetworkMode.SERVER, device.getNetworkMode());
        assertEquals(List.of(device), resolved);
    }
}
