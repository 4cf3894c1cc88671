package com.mellelor.biosmartserver.common;

/**
 * Process exit codes, one for each way the gate login can fail.
 */
public enum ExitReason {
    /**
     * The codes are set explicitly, not taken from ordinals, so reordering the constants keeps
     * them.
     */
    UNABLE_TO_LOGIN(2),
    CANT_DECRYPT_ACS_CREDENTIALS(3),
    WRONG_LOGIN_REPLY(4),
    WRONG_DB_TYPE(5);

    private final int value;

    ExitReason(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
