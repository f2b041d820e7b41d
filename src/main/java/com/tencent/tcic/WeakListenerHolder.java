/*
 * Keeps listeners in a copy-on-write list of weak references, so a listener can still be collected
 * and removal during iteration is allowed. Adding first removes the same instance, compared by
 * identity, so it is never held twice.
 */
package com.tencent.tcic;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners weakly, each once; cleared references are dropped on the next change.
 */
public class WeakListenerHolder<T> {
    public final List<WeakReference<T>> listeners = new CopyOnWriteArrayList<>();

    public void addInstallListener(T listener) {
        removeInstallListener(listener);
        listeners.add(new WeakReference<>(listener));
    }

    public void setInstallListener(T listener) {
        // Adds in the same way as addInstallListener; listeners already held stay.
        addInstallListener(listener);
    }

    public void removeInstallListener(T listener) {
        for (WeakReference<T> reference : listeners) {
            T held = reference.get();
            // Dead references are cleared on every pass, so removeInstallListener(null) only
            // prunes them.
            if (held == null || held == listener) {
                listeners.remove(reference);
            }
        }
    }
}
