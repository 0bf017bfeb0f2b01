/*
 * Mutable record of one request visit: when it happened, where the client connected from, what
 * path and method it asked for, what browser and system it reported, which user made it, and
 * whether it was logged in, recorded or ended in an exception. Every field is a reference type, so
 * any of them can stay null, and the class neither fills nor checks them itself.
 */
package shz.auth;

import java.time.LocalDateTime;

/**
 * 访问详情
 */
public class VisitDetail {
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    /**
     * ip
     */
    private String ip;
    /**
     * 端口
     */
    private Integer port;
    /**
     * 请求路径
     */
    private String path;
    /**
     * 请求方法
     */
    private String method;
    /**
     * 来源
     */
    private String referer;
    /**
     * 浏览器名称
     */
    private String browser;
    /**
     * 浏览器版本
     */
    private String browserVersion;
    /**
     * 系统名称
     */
    private String os;
    /**
     * 是否ajax请求
     */
    private Boolean ajax;
    /**
     * 用户id
     */
    private Long userid;
    /**
     * 用户名
     */
    private String username;
    /**
     * 是否登录
     */
    private Boolean login;
    /**
     * 是否记录
     */
    private Boolean record;
    /**
     * 是否异常
     */
    private Boolean exception;
    /**
     * 异常码
     */
    private Integer exceptionCode;
    /**
     * 异常信息
     */
    private String exceptionMsg;

    /**
     * LocalDateTime carries no zone or offset, so the value means the local time of whoever set
     * it.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * An Integer, so a missing port stays null instead of reading as 0.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    /**
     * May be null when never set, so unboxing it straight into a boolean throws
     * NullPointerException.
     */
    public Boolean getAjax() {
        return ajax;
    }

    public void setAjax(Boolean ajax) {
        this.ajax = ajax;
    }

    /**
     * Null when no user is known; a Long rather than long keeps that absence apart from id 0.
     */
    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Like the other Boolean flags, three-valued: true, false or unset.
     */
    public Boolean getLogin() {
        return login;
    }

    public void setLogin(Boolean login) {
        this.login = login;
    }

    public Boolean getRecord() {
        return record;
    }

    public void setRecord(Boolean record) {
        this.record = record;
    }

    /**
     * Set independently of the code and message below; the class does not keep them in step.
     */
    public Boolean getException() {
        return exception;
    }

    public void setException(Boolean exception) {
        this.exception = exception;
    }

    /**
     * Null unless an exception code was set.
     */
    public Integer getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(Integer exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }
}
