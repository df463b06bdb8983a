/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): an HTTP request.
 */
package com.getui.gtc.base.http;

import android.net.Network;

public final class Request {

    public final String url;
    public final String method;
    public final Network network;
    public final RequestBody body;
    public final Interceptor cryptInterceptor;
    public final Object tag;

    private Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        network = builder.network;
        body = builder.body;
        cryptInterceptor = builder.cryptInterceptor;
        tag = builder.tag;
    }

    public Builder newBuilder() {
        return new Builder().url(url).method(method).network(network).body(body).cryptInterceptor(cryptInterceptor).tag(tag);
    }

    public static final class Builder {
        private String url;
        private String method = "GET";
        private Network network;
        private RequestBody body;
        private Interceptor cryptInterceptor;
        private Object tag;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /** The network to send over; null for the default one. */
        public Builder network(Network network) {
            this.network = network;
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        /** Runs after the client's interceptors, next to the wire. */
        public Builder cryptInterceptor(Interceptor cryptInterceptor) {
            this.cryptInterceptor = cryptInterceptor;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
