package com.getui.oneid.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 只回调一次结果或异常的封装
 *
 * @param <T> 结果类型
 */
public abstract class OnceCallback<T> {

    /**
     * Shared by complete and fail. Whichever is called first wins, across threads, and every later
     * call of either is ignored.
     */
    private final AtomicBoolean fired = new AtomicBoolean(false);

    /**
     * 传入结果，仅首次调用时回调
     *
     * @param t 结果对象，可以为 null
     */
    public final void complete(T t) {
        if (fired.compareAndSet(false, true)) {
            // Runs on the calling thread.
            onResult(t);
        }
    }

    /**
     * 传入异常，仅首次调用时回调
     *
     * @param t 异常
     */
    public final void fail(Throwable t) {
        if (fired.compareAndSet(false, true)) {
            onFailure(t);
        }
    }

    /**
     * 结果回调
     *
     * @param t 传入的对象
     */
    protected abstract void onResult(T t);

    /**
     * 异常回调
     *
     * @param t 传入的异常对象
     */
    protected abstract void onFailure(Throwable t);
}
