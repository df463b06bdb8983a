/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a request body.
 */
package com.getui.gtc.base.http;

import java.nio.charset.StandardCharsets;

public final class RequestBody {

    public final MediaType contentType;
    public final byte[] content;

    private RequestBody(MediaType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestBody create(MediaType contentType, String content) {
        return new RequestBody(contentType, content.getBytes(StandardCharsets.UTF_8));
    }
}
