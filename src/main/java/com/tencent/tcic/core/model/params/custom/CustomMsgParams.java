/*
 * Holds the name of the page function that receives custom messages.
 */
package com.tencent.tcic.core.model.params.custom;

public class CustomMsgParams {
    public String callback;

    public String getCallback() {
        return callback;
    }
}
