// Stand-in for J2V8: a JavaScript array of a Rhino-backed runtime (see V8).
package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    V8Array(V8 v8, Scriptable object) {
        super(v8, object);
    }

    public V8Array(V8 v8) {
        this(v8, v8.call(cx -> cx.newArray(v8.object, 0)));
    }

    public V8Array push(Object value) {
        long length = ((Number) ScriptableObject.getProperty(object, "length")).longValue();
        // A null value is stored as undefined here, whereas J2V8 pushes null.
        object.put((int) length, object, v8.toJs(value));
        return this;
    }
}
