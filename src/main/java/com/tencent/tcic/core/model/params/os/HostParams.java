/*
 * Params of os.getHostAddress: the host the page names.
 */
package com.tencent.tcic.core.model.params.os;

public class HostParams {
    public String host;

    public String getHost() {
        return host;
    }
}
