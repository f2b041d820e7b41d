/*
 * Params of custom.sendCustomMsg; toString returns data, even when it is null.
 */
package com.tencent.tcic.core.model.params.custom;

/**
 * The text is the custom message itself, handed on as it is.
 */
public class SendCustomMsgParams {
    public String data;

    @Override
    public String toString() {
        return data;
    }
}
