/*
 * Base class for the cache providers: getDatabaseData loads a cache, and execute passes a Runnable
 * to ShortTaskPoolExecutor.
 */
package com.mellelor.biosmartserver.db.local.provider.cache;

import com.mellelor.biosmartserver.common.ShortTaskPoolExecutor;

abstract class CacheProvider {

    void execute(Runnable r) {
        ShortTaskPoolExecutor.execute(r);
    }

    abstract void getDatabaseData();

}
