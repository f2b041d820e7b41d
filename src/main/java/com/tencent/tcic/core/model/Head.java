/*
 * Gson fills both fields from the message's head object, and InteractiveAction joins them with a
 * dot to find the params class.
 */
package com.tencent.tcic.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "head" of a page message: which router (module) and which command (method).
 */
public class Head {
    @SerializedName("module")
    public String module;
    @SerializedName("method")
    public String method;

    public String getModule() {
        return module;
    }

    public String getMethod() {
        return method;
    }
}
