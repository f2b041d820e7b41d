// Stand-in for J2V8 (not served for every machine): the called members only, running scripts on
// Mozilla Rhino. A value handle of a runtime; closing it drops only the Java handle.
package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;

public abstract class V8Value {

    protected V8 v8;
    Scriptable object;
    private boolean released;

    V8Value(V8 v8, Scriptable object) {
        this.v8 = v8;
        this.object = object;
    }

    public void close() {
        release();
    }

    public void release() {
        // Only sets the flag; unlike J2V8, released values stay usable.
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
