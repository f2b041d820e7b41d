// Stand-in for the Baijiayun SDKs (not served): an error with its code and message.
package com.baijiayun.livebase.context;

public class LPError {
    private final long code;
    private final String message;

    public LPError(long code, String message) {
        this.code = code;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
