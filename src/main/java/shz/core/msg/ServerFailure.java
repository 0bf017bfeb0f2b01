/*
 * Generic server failure, code 500, used where no specific failure applies and as the fallback in
 * PRException and Response.
 */
package shz.core.msg;

public enum ServerFailure implements ServerFailureMsg {
    INTERNAL_ERROR(500, "服务器内部错误");

    private final int code;
    private final String msg;

    ServerFailure(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String msg() {
        return msg;
    }
}
