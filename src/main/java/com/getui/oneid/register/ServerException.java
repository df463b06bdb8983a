/*
 * Unchecked exception that RegisterChecker uses to mark server-refused requests.
 */
package com.getui.oneid.register;

/**
 * @Description: 服务异常
 */
public final class ServerException extends RuntimeException {

    public ServerException(String message) {
        super(message);
    }
}
