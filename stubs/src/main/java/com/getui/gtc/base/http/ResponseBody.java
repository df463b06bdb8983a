/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a response body.
 */
package com.getui.gtc.base.http;

import java.nio.charset.StandardCharsets;

public final class ResponseBody {

    public final byte[] content;

    public ResponseBody(byte[] content) {
        this.content = content;
    }

    public String string() {
        return new String(content, StandardCharsets.UTF_8);
    }
}
