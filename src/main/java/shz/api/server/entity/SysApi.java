/*
 * Identifies an API by request method and path, which the gatherer joins with a space into its
 * lookup key.
 */
package shz.api.server.entity;

/**
 * api
 */
public class SysApi {
    /**
     * 请求方法
     */
    private String method;
    /**
     * 请求路径
     */
    private String path;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
