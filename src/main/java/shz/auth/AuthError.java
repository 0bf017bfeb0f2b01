/*
 * Client-side authentication failures with HTTP-like codes: 425 for a token not yet valid and 409
 * for a repeated submission.
 */
package shz.auth;

import shz.core.msg.ClientFailureMsg;

public enum AuthError implements ClientFailureMsg {
    UNENFORCED_TOKEN(425, "令牌尚未生效"),
    REPEATED(409, "请勿重复提交");

    private final int code;
    private final String msg;

    AuthError(int code, String msg) {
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
