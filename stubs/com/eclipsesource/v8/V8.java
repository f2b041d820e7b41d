// Stand-in for J2V8 (com.eclipsesource.v8), including the forked createV8RuntimeForSyvonix and
// the two-argument executeScript: the called members only. Scripts really run, on Mozilla Rhino
// in interpreted mode, so no native library is needed on Arm or x86. The runtime is the global
// object; results come back as Integer, Double, Boolean, String, V8Array, V8Object or null.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {

    private V8() {
        super(null, null);
        v8 = this;
        object = call(cx -> cx.initStandardObjects());
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    /** The fork's factory; the native library directory is not needed here. */
    public static V8 createV8RuntimeForSyvonix(String globalAlias, String libraryDir) {
        V8 v8 = new V8();
        if (globalAlias != null) {
            v8.add(globalAlias, v8);
        }
        return v8;
    }

    public Object executeScript(String script) {
        return executeScript(script, null);
    }

    public Object executeScript(String script, String fileName) {
        try {
            return toJava(call(cx -> cx.evaluateString(object, script, fileName == null ? "script" : fileName, 1, null)));
        } catch (RhinoException e) {
            throw new V8ScriptExecutionException(e);
        }
    }

    public void release(boolean reportMemoryLeaks) {
        // reportMemoryLeaks is ignored here, unlike J2V8, where release(true) throws an
        // IllegalStateException while handles of the runtime are still unreleased.
        release();
    }

    <T> T call(ContextAction<T> action) {
        // Any thread may run scripts here, unlike J2V8, which throws when a runtime is used from a
        // thread other than the one holding its lock.
        return ContextFactory.getGlobal().call(cx -> {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(true);
            return action.run(cx);
        });
    }

    Object toJava(Object value) {
        if (value == null || Undefined.isUndefined(value)) {
            return null;
        }
        if (value instanceof NativeArray) {
            return new V8Array(this, (Scriptable) value);
        }
        if (value instanceof Scriptable && !(value instanceof CharSequence)) {
            Object unwrapped = Context.jsToJava(value, Object.class);
            return unwrapped instanceof Scriptable ? new V8Object(this, (Scriptable) value) : toJava(unwrapped);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == (int) d) {
                return (int) d;
            }
            return d;
        }
        return value;
    }

    Object toJs(Object value) {
        if (value instanceof V8Value) {
            return ((V8Value) value).object;
        }
        return value == null ? Undefined.instance : Context.javaToJS(value, object);
    }
}
