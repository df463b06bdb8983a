/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a content type.
 */
package com.getui.gtc.base.http;

public final class MediaType {

    public final String value;

    private MediaType(String value) {
        this.value = value;
    }

    public static MediaType parse(String value) {
        return new MediaType(value);
    }
}
