/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a step that a request passes through.
 */
package com.getui.gtc.base.http;

import java.io.IOException;

public interface Interceptor {

    Response intercept(Chain chain) throws IOException;

    interface Chain {

        Request request();

        Response proceed(Request request) throws IOException;
    }
}
