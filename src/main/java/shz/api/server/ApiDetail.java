/*
 * Holds the per-API settings kept for one request method and path: whether visits are recorded, an
 * optional rate limiter, login and permission requirements, whether the API is enabled, whether
 * the request body may be read again, and the window that blocks repeated submissions. It is a
 * plain mutable bean, so a fresh instance has every flag false, no limiter, no permission and a
 * zero window.
 */
package shz.api.server;

/**
 * api详细数据
 */
public class ApiDetail {
    /**
     * 是否记录访问
     */
    private boolean record;
    /**
     * 限流器,null为不限流
     */
    private RateLimiter rateLimiter;
    /**
     * 是否需要登录
     */
    private boolean login;
    /**
     * 所需权限,null为无需权限
     */
    private String permission;
    /**
     * 是否启用
     */
    private boolean enabled;
    /**
     * 是否可重复读取请求体
     */
    private boolean reusable;
    /**
     * 防重复提交时间(毫秒),0为不限制
     */
    private long repeatedLimit;

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public RateLimiter getRateLimiter() {
        return rateLimiter;
    }

    public void setRateLimiter(RateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A new detail counts as disabled until this is called with true, because the field starts
     * false.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReusable() {
        return reusable;
    }

    public void setReusable(boolean reusable) {
        this.reusable = reusable;
    }

    public long getRepeatedLimit() {
        return repeatedLimit;
    }

    /**
     * In milliseconds; the example application uses 3000 for its echo API.
     */
    public void setRepeatedLimit(long repeatedLimit) {
        this.repeatedLimit = repeatedLimit;
    }
}
