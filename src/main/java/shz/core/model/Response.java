/*
 * Immutable response body of code, message and data; the factories shown only build failures,
 * copying code and text from a FailureMsg and leaving data null.
 */
package shz.core.model;

import shz.core.msg.FailureMsg;
import shz.core.msg.ServerFailure;

/**
 * 响应
 */
public final class Response<T> {
    private final int code;
    private final String msg;
    private final T data;

    private Response(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Response<T> fail() {
        // With no argument the failure is the generic 500 internal error.
        return fail(ServerFailure.INTERNAL_ERROR);
    }

    public static <T> Response<T> fail(FailureMsg msg) {
        return new Response<>(msg.code(), msg.msg(), null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
