/*
 * Declares native entry points for initializing the fingerprint SDK, comparing and identifying
 * templates, and reporting the template size. The implementations are bound at run time from
 * native code.
 */
package com.mellelor.biosmartserver.protocol.fingerprint;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;

public class FP_Identifier {
    public native static void fp_init_sdk();
    public native static void fp_uninit_sdk();
    public native static boolean fp_compare(BioTemplate a, BioTemplate b);
    public native static int fp_identify(BioTemplate input, BioTemplate[] saved);
    public native static int getTemplateSize();
}
