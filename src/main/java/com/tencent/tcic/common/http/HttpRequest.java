/*
 * Holds the URL that HttpHandler's GET request reads.
 */
package com.tencent.tcic.common.http;

public class HttpRequest {
    public String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
