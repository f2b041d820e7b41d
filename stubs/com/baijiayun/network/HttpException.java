// Stand-in for the Baijiayun network layer (not served): a failed request.
package com.baijiayun.network;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
