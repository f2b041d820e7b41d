package com.tencent.tcic;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners weakly, each once; cleared references are dropped on the next change.
 */
public class tcic000O000OoOO<T> {
    public final List<WeakReference<T>> tcic0000O000000o = new CopyOnWriteArrayList<>();

    public void addInstallListener(T listener) {
        removeInstallListener(listener);
        tcic0000O000000o.add(new WeakReference<>(listener));
    }

    public void setInstallListener(T listener) {
        addInstallListener(listener);
    }

    public void removeInstallListener(T listener) {
        for (WeakReference<T> reference : tcic0000O000000o) {
            T held = reference.get();
            if (held == null || held == listener) {
                tcic0000O000000o.remove(reference);
            }
        }
    }
}
