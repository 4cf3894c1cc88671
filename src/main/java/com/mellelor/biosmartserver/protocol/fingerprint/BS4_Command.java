/*
 * Command codes specific to the BIOSMART4 protocol family, with a reverse lookup from a wire
 * value.
 */
package com.mellelor.biosmartserver.protocol.fingerprint;

import com.mellelor.biosmartserver.protocol.BSCommonCommand;

import org.jetbrains.annotations.Nullable;

public enum BS4_Command {
    DEVICE_INFO(0x11),
    SERVER_IDENT_TEMPLATE(0xC4),
    SERVER_IDENT_TEMPLATE_RESULT(0xC5),
    SERVER_IDENT_CARD_ONLY(0xC6);

    private final int value;
    BS4_Command(int value) {
        this.value = value;
    }
    /**
     * Takes the wire value from a shared BSCommonCommand instead of a literal.
     */
    BS4_Command(BSCommonCommand command) {
        this.value = command.value();
    }
    public int value() { return value; }

    /**
     * Returns null when no constant has the given value.
     */
    @Nullable
    public static BS4_Command fromInt(int value) {
        for (BS4_Command command : BS4_Command.values())
            if(command.value() == value)
                return command;
        return null;
    }
}
