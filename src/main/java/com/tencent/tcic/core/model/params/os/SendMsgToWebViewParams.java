/*
 * Params of os.sendMsgToWebView: the target page's id and the message text.
 */
package com.tencent.tcic.core.model.params.os;

public class SendMsgToWebViewParams {
    public String webId;
    public String message;

    public String getWebId() {
        return webId;
    }

    public String getMessage() {
        return message;
    }
}
