/*
 * A failure as a numeric code and message, with helpers that throw it as a PRException when a
 * check fails.
 */
package shz.core.msg;

import shz.core.PRException;

/**
 * 失败信息
 */
public interface FailureMsg {
    int code();

    String msg();

    /**
     * 条件成立时抛出此失败
     */
    default void requireNon(boolean condition) {
        if (condition) throw PRException.of(this);
    }

    default void requireNonNull(Object obj) {
        requireNon(obj == null);
    }
}
