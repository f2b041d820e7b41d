// Stand-in for J2V8: a JavaScript ArrayBuffer of a Rhino-backed runtime, written like a
// java.nio buffer (position, limit, rewind, put).
package com.eclipsesource.v8;

import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8ArrayBuffer extends V8Value {

    private int position;

    public V8ArrayBuffer(V8 v8, int capacity) {
        super(v8, v8.call(cx -> cx.newObject(v8.object, "ArrayBuffer", new Object[]{capacity})));
    }

    private byte[] bytes() {
        return ((NativeArrayBuffer) object).getBuffer();
    }

    public int limit() {
        return bytes().length;
    }

    public V8ArrayBuffer rewind() {
        position = 0;
        return this;
    }

    public V8ArrayBuffer put(byte[] src) {
        if (src.length > limit() - position) {
            throw new java.nio.BufferOverflowException();
        }
        System.arraycopy(src, 0, bytes(), position, src.length);
        position += src.length;
        return this;
    }
}
