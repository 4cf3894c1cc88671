/*
 * Command codes specific to the WTC2 protocol family, with a reverse lookup from a wire value.
 */
package com.mellelor.biosmartserver.protocol.fingerprint;

import com.mellelor.biosmartserver.protocol.BSCommonCommand;

import org.jetbrains.annotations.Nullable;

public enum WTC2_Command {
    DEVICE_INFO(0xC3),
    SERVER_IDENT_CARD_ONLY(0xCA),
    SERVER_IDENT_TEMPLATE(0xCC);

    private final int value;
    WTC2_Command(int value) {
        this.value = value;
    }
    WTC2_Command(BSCommonCommand command) {
        this.value = command.value();
    }
    public int value() { return value; }

    /**
     * Linear search over all constants. Returns null when no constant matches; for example, 0x11
     * gives null here, although it is DEVICE_INFO in BS4_Command.
     */
    @Nullable
    public static WTC2_Command fromInt(int value) {
        for (WTC2_Command command : WTC2_Command.values())
            if(command.value() == value)
                return command;
        return null;
    }
}
