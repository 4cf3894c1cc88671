/*
 * Lists Wiegand key formats, each holding the number fromInt matches against; fromInt returns the
 * first format with that number, or null when none has it.
 */
package com.mellelor.biosmartserver.common;

import com.sun.istack.Nullable;

public enum Wiegand {
    W26(24),
    W34(32),
    W36(34),
    W37(35),
    W42(40),
    W58(56)
    ;

    final int value;

    Wiegand(int value) {
        this.value = value;
    }

    @Nullable
    public static Wiegand fromInt(int i) {
        for(Wiegand w : Wiegand.values()) {
            if(w.value == i) {
                return w;
            }
        }
        return null;
    }
}
