/*
 * Stand-in for the TIW courseware cache (a Tencent SDK, not served): one manager per process that
 * holds the listener; it caches nothing and fetches nothing, so it reports no event.
 */
package com.tencent.tiw.cache;

import android.content.Context;

public class TIWCacheManager {
    private static TIWCacheManager instance;
    public TIWCacheListener listener;

    public static synchronized TIWCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new TIWCacheManager();
        }
        return instance;
    }

    public void setListener(TIWCacheListener listener) {
        this.listener = listener;
    }
}
