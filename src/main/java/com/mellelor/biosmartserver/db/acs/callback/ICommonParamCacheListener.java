/*
 * Called by CommonParamCache after it stores a new, different server address.
 */
package com.mellelor.biosmartserver.db.acs.callback;

public interface ICommonParamCacheListener {
    void onParametersChanged();
}
