/*
 * Common client failures with HTTP-like codes: 401 not logged in, 403 no permission, 405 API
 * disabled, 429 too many requests.
 */
package shz.core.msg;

public enum ClientFailure implements ClientFailureMsg {
    UNAUTHORIZED(401, "未登录"),
    FORBIDDEN(403, "没有权限"),
    BAD_METHOD(405, "接口未启用"),
    TOO_MANY_REQUESTS(429, "请求过于频繁");

    private final int code;
    private final String msg;

    ClientFailure(int code, String msg) {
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
