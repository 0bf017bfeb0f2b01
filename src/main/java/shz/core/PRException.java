/*
 * Unchecked exception carrying a FailureMsg whose text becomes the exception message;
 * of(Throwable) reuses an instance found in a cause chain and otherwise wraps the throwable as a
 * 500 failure.
 */
package shz.core;

import shz.core.msg.FailureMsg;
import shz.core.msg.ServerFailure;
import shz.core.msg.ServerFailureMsg;

/**
 * 携带失败信息的运行时异常
 */
public final class PRException extends RuntimeException {
    private final FailureMsg msg;

    private PRException(FailureMsg msg, Throwable cause) {
        super(msg.msg(), cause);
        this.msg = msg;
    }

    public FailureMsg msg() {
        return msg;
    }

    public static PRException of(FailureMsg msg) {
        return new PRException(msg, null);
    }

    /**
     * 原样返回异常链中的PRException,否则包装为服务器内部错误,保留原异常的信息及原因
     */
    public static PRException of(Throwable t) {
        // Walks the causes, so a failure wrapped by other exceptions keeps its own code.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof PRException) return (PRException) cause;
        }
        // A null message falls back to the generic internal error text; otherwise the cause's
        // message is kept, but the code is still 500.
        return new PRException(t.getMessage() == null ? ServerFailure.INTERNAL_ERROR : ServerFailureMsg.of(t.getMessage()), t);
    }
}
