/*
 * Wraps a built request object. The nested Builder exposes a mutable library builder that callers
 * fill in before build() stores its result here.
 */
package com.getui.oneid.config;

/**
 * OneID 动态获取配置的请求类
 *
 */
public final class ConfigRequest {

    com.getui.gtc.dyc.b.b request;

    private ConfigRequest(Builder builder) {
        this.request = builder.builder.i();
    }

    public static final class Builder {

        com.getui.gtc.dyc.b.b.a builder = new com.getui.gtc.dyc.b.b.a();

        public ConfigRequest build() {
            return new ConfigRequest(this);
        }
    }
}
