// Stand-in for J2V8: a JavaScript object of a Rhino-backed runtime (see V8).
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class V8Object extends V8Value {

    V8Object(V8 v8, Scriptable object) {
        super(v8, object);
    }

    public V8Object(V8 v8) {
        this(v8, v8.call(cx -> cx.newObject(v8.object)));
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value == null ? null : value.object);
    }

    private V8Object put(String key, Object value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    /** The script's own string form of the object. */
    @Override
    public String toString() {
        return v8.call(cx -> Context.toString(object));
    }

    public V8Object getObject(String key) {
        Object value = ScriptableObject.getProperty(object, key);
        return value instanceof Scriptable ? (V8Object) v8.toJava(value) : null;
    }

    /** Calls the named function of this object; the result is converted as by executeScript. */
    public Object executeFunction(String name, V8Array parameters) {
        Object fn = ScriptableObject.getProperty(object, name);
        if (!(fn instanceof Function)) {
            throw new V8ScriptExecutionException(name + " is not a function");
        }
        Object[] args = parameters == null ? new Object[0] : v8.call(cx -> cx.getElements(parameters.object));
        return v8.toJava(v8.call(cx -> ((Function) fn).call(cx, v8.object, object, args)));
    }

    /**
     * Binds the Java method methodName of receiver, with the given parameter types, as the
     * function jsFunctionName of this object. Arguments are converted to the parameter types;
     * missing ones are null (or zero); a variable-arity method gets the rest as its array.
     */
    public V8Object registerJavaMethod(Object receiver, String methodName, String jsFunctionName, Class<?>[] parameterTypes) {
        final Method method;
        try {
            // J2V8 looks the method up with getMethod, so it finds any public method, inherited
            // ones included, and a miss throws IllegalStateException; this stub uses
            // getDeclaredMethod, so only a method declared on the receiver's own class is found
            // (private ones too, inherited ones never), and a miss throws
            // IllegalArgumentException.
            method = receiver.getClass().getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        method.setAccessible(true);
        put(jsFunctionName, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] javaArgs = new Object[parameterTypes.length];
                for (int i = 0; i < parameterTypes.length; i++) {
                    Class<?> type = parameterTypes[i];
                    if (method.isVarArgs() && i == parameterTypes.length - 1) {
                        int n = Math.max(0, args.length - i);
                        Object rest = Array.newInstance(type.getComponentType(), n);
                        for (int j = 0; j < n; j++) {
                            Array.set(rest, j, v8.toJava(args[i + j]));
                        }
                        javaArgs[i] = rest;
                    } else if (i < args.length && args[i] != null && !org.mozilla.javascript.Undefined.isUndefined(args[i])) {
                        javaArgs[i] = type == Object.class ? v8.toJava(args[i]) : Context.jsToJava(args[i], type);
                    } else if (type.isPrimitive()) {
                        javaArgs[i] = Context.jsToJava(0, type);
                    }
                }
                try {
                    return v8.toJs(method.invoke(receiver, javaArgs));
                } catch (InvocationTargetException e) {
                    throw Context.throwAsScriptRuntimeEx(e.getCause());
                } catch (IllegalAccessException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
        });
        return this;
    }
}
