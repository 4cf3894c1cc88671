/*
 * Maps command names shared across device models to their wire values.
 */
package com.mellelor.biosmartserver.protocol;

import org.jetbrains.annotations.Nullable;

public enum BSCommonCommand {
    INIT(0x08),
    SET_TIME(0x17),
    ADD_USER(0x20),
    DELETE_USER(0x21),
    ADD_USER_TEMPLATE(0xA0),
    TEMPLATE_ENROLL(0xA5),
    WRITE_NETWORK_PARAMETERS(0xC0),
    READ_NETWORK_PARAMETERS(0xC1),
    READ_SYSTEM_PARAMETERS(0xD0),
    WRITE_SYSTEM_PARAMETERS(0xD1);

    private final int value;

    BSCommonCommand(int value) {
        this.value = value;
    }
    public int value() { return value; }

    /**
     * Linear search over all constants. Returns null when no command has the value; for example,
     * 0x09 gives null.
     */
    @Nullable
    public static BSCommonCommand fromInt(int value) {
        for (BSCommonCommand command : BSCommonCommand.values())
            if(command.value() == value)
                return command;
        return null;
    }
}
