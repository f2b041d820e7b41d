/*
 * Fans out TBS install events (download finished, error, install finished, progress) to every
 * listener held weakly in the listeners collection inherited from WeakListenerHolder. Each
 * callback loops over a LinkedList copy, so a listener that registers or unregisters during a
 * callback does not disturb the loop. References whose listener has already been collected are
 * skipped.
 */
package com.tencent.tcic;

import com.tencent.tcic.tbs.listener.TbsInstallListener;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class TbsInstallListenerProxy extends WeakListenerHolder<TbsInstallListener> implements TbsInstallListener {

    @Override
    public void onDownloadFinish() {
        for (WeakReference<TbsInstallListener> listener : new LinkedList<>(listeners)) {
            TbsInstallListener internalListener = listener.get();
            // A collected listener yields null and is skipped; its entry is not removed here.
            if (internalListener != null) {
                internalListener.onDownloadFinish();
            }
        }
    }

    @Override
    public void onError(int code, String message) {
        for (WeakReference<TbsInstallListener> listener : new LinkedList<>(listeners)) {
            TbsInstallListener internalListener = listener.get();
            if (internalListener != null) {
                internalListener.onError(code, message);
            }
        }
    }

    @Override
    public void onInstallFinish() {
        for (WeakReference<TbsInstallListener> listener : new LinkedList<>(listeners)) {
            TbsInstallListener internalListener = listener.get();
            if (internalListener != null) {
                internalListener.onInstallFinish();
            }
        }
    }

    @Override
    public void onProgress(int progress, int max) {
        for (WeakReference<TbsInstallListener> listener : new LinkedList<>(listeners)) {
            TbsInstallListener internalListener = listener.get();
            if (internalListener != null) {
                internalListener.onProgress(progress, max);
            }
        }
    }
}
