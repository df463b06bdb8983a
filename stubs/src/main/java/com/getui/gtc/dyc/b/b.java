/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a dynamic config request and its builder.
 */
package com.getui.gtc.dyc.b;

public final class b {

    final String url;
    final String sdk;
    final c listener;

    private b(a builder) {
        url = builder.url;
        sdk = builder.sdk;
        listener = builder.listener;
    }

    public static final class a {
        private String url;
        private String sdk;
        private c listener;

        /** The config's URL. */
        public a a(String url) {
            this.url = url;
            return this;
        }

        /** The asking SDK's name. */
        public a b(String sdk) {
            this.sdk = sdk;
            return this;
        }

        // appId, gtcId, version and refresh interval: the stand-in config server needs none of them
        public a c(String appId) {
            return this;
        }

        public a d(String gtcId) {
            return this;
        }

        public a f(String version) {
            return this;
        }

        public a g(long refreshInterval) {
            return this;
        }

        public a h(c listener) {
            this.listener = listener;
            return this;
        }

        public b i() {
            return new b(this);
        }
    }
}
