/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): an HTTP response.
 */
package com.getui.gtc.base.http;

public final class Response {

    public final int code;
    private final ResponseBody body;

    public Response(int code, ResponseBody body) {
        this.code = code;
        this.body = body;
    }

    public ResponseBody body() {
        return body;
    }
}
