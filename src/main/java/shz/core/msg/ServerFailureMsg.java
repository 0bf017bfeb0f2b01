/*
 * Server failures that carry a custom message but always the 500 code of the generic internal
 * error.
 */
package shz.core.msg;

import shz.core.PRException;

/**
 * 服务端失败信息
 */
public interface ServerFailureMsg extends FailureMsg {

    /**
     * 为null时抛出服务器内部错误,信息仅用于日志
     */
    static void requireNonNull(Object obj, String format, Object... args) {
        // String.format runs only when obj is null, so a passing check costs no formatting.
        if (obj == null) throw PRException.of(of(String.format(format, args)));
    }

    /**
     * 带具体信息的服务器内部错误
     */
    static ServerFailureMsg of(String msg) {
        return new ServerFailureMsg() {
            @Override
            public int code() {
                return ServerFailure.INTERNAL_ERROR.code();
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
