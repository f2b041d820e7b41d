/*
 * Only stores the context passed to init; a later init replaces it.
 */
package com.tencent.tcic;

import android.content.Context;

public class QliveManager {
    public Context context;

    public void init(Context context) {
        this.context = context;
    }
}
