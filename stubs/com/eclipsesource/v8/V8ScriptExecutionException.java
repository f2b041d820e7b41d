// Stand-in for J2V8: a script failed (a Rhino error or a thrown JavaScript value).
package com.eclipsesource.v8;

public class V8ScriptExecutionException extends RuntimeException {

    public V8ScriptExecutionException(String message) {
        super(message);
    }

    V8ScriptExecutionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
