/*
 * Servlet filter that enforces per-API rules looked up by HTTP method and path. These are rate
 * limiting, token, login and permission checks for APIs that require login, optional caller
 * identification for those that don't, and a repeated-submission guard. Visit details come from
 * VisitHelp, rules from apiGather, token handling from the JWT service, and login state and
 * permissions from subclasses. Each check fails through a requireNon or requireNonNull call on a
 * failure enum, which VisitFilter, running outside this filter, turns into a response. Requests
 * with no visit detail or no matching API pass through unchanged.
 */
package shz.auth.filter;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import shz.api.server.AbstractApiGather;
import shz.api.server.ApiDetail;
import shz.api.server.entity.SysApi;
import shz.auth.AbstractJwtService;
import shz.auth.AuthError;
import shz.auth.ReusableRequestWrapper;
import shz.auth.VisitDetail;
import shz.auth.util.ServletHelp;
import shz.auth.util.TokenHelp;
import shz.auth.util.VisitHelp;
import shz.core.msg.ClientFailure;
import shz.core.structure.config.MapConfig;
import shz.spring.redis.RedisService;

/**
 * api过滤器
 *
 * @param <T> API
 * @param <D> API详细数据
 */
public abstract class AbstractApiFilter<T extends SysApi, D extends ApiDetail> implements Filter {
    protected final AbstractApiGather<T, D> apiGather;
    protected final RedisService redisService;
    protected final AbstractJwtService jwtService;

    public AbstractApiFilter(AbstractApiGather<T, D> apiGather, RedisService redisService, AbstractJwtService jwtService) {
        this.apiGather = apiGather;
        this.redisService = redisService;
        this.jwtService = jwtService;
    }

    /**
     * Ten above VisitFilter's Integer.MIN_VALUE, so this filter runs inside VisitFilter.
     */
    public int order() {
        return Integer.MIN_VALUE + 10;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        if (!(servletRequest instanceof HttpServletRequest)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        VisitDetail detail = VisitHelp.getDetail(request);
        if (detail == null) {
            filterChain.doFilter(request, servletResponse);
            return;
        }
        // Method and path pairs that have no API entry skip every check below.
        D apiDetail = apiGather.getApiDetail(detail.getMethod(), detail.getPath());
        if (apiDetail == null) {
            filterChain.doFilter(request, servletResponse);
            return;
        }
        // Copies the API's record flag into the visit detail. The rate limiter is checked next,
        // before any token work, so a limited request fails with TOO_MANY_REQUESTS even without a
        // token.
        detail.setRecord(apiDetail.isRecord());
        //开始过滤
        ClientFailure.TOO_MANY_REQUESTS.requireNon(
                apiDetail.getRateLimiter() != null
                        && apiDetail.getRateLimiter().isLimit());
        String token = jwtService.getToken(request);
        if (apiDetail.isLogin()) {
            ClientFailure.UNAUTHORIZED.requireNonNull(token);
            // decode returns null for a malformed token; getUserid then returns null, and the next
            // check rejects the request as UNAUTHORIZED.
            DecodedJWT decode = AbstractJwtService.decode(token);
            Long userid = AbstractJwtService.getUserid(decode);
            ClientFailure.UNAUTHORIZED.requireNonNull(userid);
            String username = AbstractJwtService.getUsername(decode);
            ClientFailure.UNAUTHORIZED.requireNonNull(username);
            detail.setUserid(userid);
            detail.setUsername(username);

            //Not Before是JWT的一个声明，其意义是：JWT在此声明之前是无效的,需用户延后请求
            Date notBefore = decode.getNotBefore();
            // A notBefore still in the future means the token was created with a positive delay
            // that has not yet passed. Checking this before verify gives the distinct
            // UNENFORCED_TOKEN error instead of a plain UNAUTHORIZED from the failed verification.
            AuthError.UNENFORCED_TOKEN.requireNon(notBefore != null && notBefore.getTime() > System.currentTimeMillis());

            //校验请求[jwt+req]数据
            //token签名信息:IP+浏览器名称+浏览器版本+系统名称
            String signData = TokenHelp.signData(detail.getIp(),
                    detail.getBrowser(), detail.getBrowserVersion(),
                    detail.getOs());
            // Sign data is rebuilt from this request's IP, browser, browser version and OS, and
            // must match what was signed into the token, which ties the token to the client.
            ClientFailure.UNAUTHORIZED.requireNon(!jwtService.verify(decode, userid, username, signData));
            //校验是否登陆
            detail.setLogin(isLogin(userid, username));
            // A token that verifies is still rejected when the subclass reports the user as not
            // logged in; the result is stored in the detail first.
            ClientFailure.UNAUTHORIZED.requireNon(!detail.getLogin());
            //校验请求权限
            MapConfig config = getPermission(userid, username);
            // A permission config that lacks this API's permission yields FORBIDDEN.
            ClientFailure.FORBIDDEN.requireNon(config.nonHas(apiDetail.getPermission()));
            // A disabled API stays reachable only when the config is the MapConfig.ALL instance,
            // compared by reference.
            ClientFailure.BAD_METHOD.requireNon(config != MapConfig.ALL && !apiDetail.isEnabled());
        } else {
            //解析token,token无效也能继续操作,但未启用的api只允许拥有全部权限的用户访问
            if (token != null) {
                // Here a bad token never fails the request; the user is recorded in the detail
                // only after the token decodes, carries both an id and a name, and verifies.
                DecodedJWT decode = null;
                try {
                    decode = AbstractJwtService.decode(token);
                } catch (Exception ignored) {
                }
                if (decode != null) {
                    Long userid = AbstractJwtService.getUserid(decode);
                    String username = AbstractJwtService.getUsername(decode);
                    if (userid != null && username != null) {
                        String signData = TokenHelp.signData(detail.getIp(),
                                detail.getBrowser(), detail.getBrowserVersion(),
                                detail.getOs());
                        if (jwtService.verify(decode, userid, username, signData)) {
                            detail.setUserid(userid);
                            detail.setUsername(username);
                            detail.setLogin(isLogin(userid, username));
                        }
                    }
                }
            }
            // For a disabled API, anonymous callers and callers whose token failed verification
            // get BAD_METHOD; identified users pass only with MapConfig.ALL.
            if (!apiDetail.isEnabled()) {
                Long userid = detail.getUserid();
                String username = detail.getUsername();
                ClientFailure.BAD_METHOD.requireNon(
                        userid == null || username == null
                                || getPermission(userid, username) != MapConfig.ALL);
            }
        }
        //仅在需要重复读取请求体时包装请求
        ReusableRequestWrapper requestWrapper = null;
        // The body is cached only when the API wants it re-readable or when the repeat check below
        // needs to read it.
        if (apiDetail.isReusable()) {
            requestWrapper = new ReusableRequestWrapper(request);
        }
        if (apiDetail.getRepeatedLimit() > 0) {
            if (requestWrapper == null) {
                requestWrapper = new ReusableRequestWrapper(request);
            }
            // setNxPx stores the key with the limit as its lifetime only if it is absent. A second
            // identical request within that window finds the key and fails with REPEATED. The
            // wrapper is passed so the key can be built from the cached body.
            AuthError.REPEATED.requireNon(!redisService.setNxPx(repeatedKey(requestWrapper), "1", apiDetail.getRepeatedLimit()));
        }
        if (requestWrapper != null) {
            // Downstream code receives the wrapper, because the original body stream was already
            // consumed when the wrapper was built.
            filterChain.doFilter(requestWrapper, servletResponse);
        } else {
            filterChain.doFilter(request, servletResponse);
        }
    }

    //***********************************************************************************************************

    protected abstract boolean isLogin(Long userid, String username);

    protected abstract MapConfig getPermission(Long userid, String username);

    /**
     * The prefix groups repeat-guard keys in Redis; the rest comes from ServletHelp.repeatedKey.
     */
    protected String repeatedKey(HttpServletRequest request) {
        return "STRING:REPEATED:" + ServletHelp.repeatedKey(request);
    }
}
