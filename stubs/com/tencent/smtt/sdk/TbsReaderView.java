/*
 * Stand-in for the X5 engine's document reader view (com.tencent.smtt), not served by any
 * registry. It holds no reader plug-in, so it can open no file type: preOpen answers false and the
 * caller hands the file to another app.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    /**
     * The callback is dropped; the engine's reader reports its actions through it.
     */
    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
    }

    /** Whether the reader can show files of this extension: never without its plug-in. */
    public boolean preOpen(String fileExt, boolean downloadPlugin) {
        return false;
    }

    public void openFile(Bundle params) {
    }

    public void onStop() {
    }
}
