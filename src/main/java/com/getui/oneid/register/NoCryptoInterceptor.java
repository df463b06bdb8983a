/*
 * Passes the chain's request on unchanged, so the register body is sent as plain bytes.
 */
package com.getui.oneid.register;

import com.getui.gtc.base.http.Interceptor;
import com.getui.gtc.base.http.Response;

import java.io.IOException;

/**
 * 注册数据不加密时使用：请求体原样发送
 */
public final class NoCryptoInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
