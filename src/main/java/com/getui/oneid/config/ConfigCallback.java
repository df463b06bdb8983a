/*
 * Adapts a listener from the dynamic-config library into three callbacks. Subclasses implement
 * onSuccess and onError and may override onNetFailed, which does nothing by default. The listener
 * field is then handed to a request builder.
 */
package com.getui.oneid.config;

import com.getui.gtc.dyc.b.d;

import java.util.Map;

/**
 * OneID 动态配置 配置回调
 *
 */
public abstract class ConfigCallback {

    final com.getui.gtc.dyc.b.c listener = new d() {
        @Override
        public void a(Map oldOnes, Map newOnes) {
            // Only the second map is forwarded; the first map is dropped.
            ConfigCallback.this.onSuccess(newOnes);
        }

        @Override
        public void b(String error) {
            ConfigCallback.this.onError(error);
        }

        @Override
        public void a(Exception e) {
            ConfigCallback.this.onNetFailed(e);
        }
    };

    /**
     * 获取配置成功
     *
     * @param config 获取的最新值
     */
    public abstract void onSuccess(Map<String, String> config);

    /**
     * 获取配置失败
     *
     * @param error 失败原因
     */
    public abstract void onError(String error);

    /**
     * 获取配置失败：网络错误
     *
     * @param e 异常类
     */
    public void onNetFailed(Exception e) {
    }
}
