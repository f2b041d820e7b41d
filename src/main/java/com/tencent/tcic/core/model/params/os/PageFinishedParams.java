/*
 * Params of os.onPageFinished: the id of the page that finished.
 */
package com.tencent.tcic.core.model.params.os;

public class PageFinishedParams {
    public String webId;

    public String getWebId() {
        return webId;
    }
}
