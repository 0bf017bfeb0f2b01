/*
 * Outermost filter that runs the rest of the chain and turns any Throwable into a JSON failure
 * body. Thrown failures are recorded on the request via VisitHelp with their code and message.
 * Completed requests whose status is 400 or above are recorded with only the status.
 */
package shz.auth.filter;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.auth.util.VisitHelp;
import shz.core.PRException;
import shz.core.model.Response;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.FailureMsg;
import shz.core.msg.ServerFailure;
import shz.core.msg.ServerFailureMsg;

/**
 * 访问过滤器,用于捕获错误并返回错误信息,记录访问异常
 */
public class VisitFilter implements Filter {
    private final Logger log = LoggerFactory.getLogger(VisitFilter.class);

    public int order() {
        return Integer.MIN_VALUE;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (Throwable t) {
            // Every throwable is wrapped as a PRException so it carries a FailureMsg with a code
            // and a message.
            PRException pre = PRException.of(t);
            FailureMsg msg = pre.msg();
            VisitHelp.setException(servletRequest, msg.code(), msg.msg());
            if (servletResponse instanceof HttpServletResponse) {
                HttpServletResponse response = (HttpServletResponse) servletResponse;
                if (!(msg instanceof ClientFailureMsg)) {
                    // Client failures such as UNAUTHORIZED are not logged as errors; all other
                    // failures are.
                    log.error("code:{},msg:{}", msg.code(), msg.msg());
                }
                Response<?> fail;
                // An internal server error gets the generic fail response, so its message never
                // reaches the client; other failures send their message.
                if (msg instanceof ServerFailureMsg
                        && msg.code() == ServerFailure.INTERNAL_ERROR.code()) {
                    fail = Response.fail();
                } else {
                    fail = Response.fail(msg);
                }
                String contentType = response.getContentType();
                // JSON with UTF-8 is set when no type exists; a response with another type gets an
                // extra Content-Type header added.
                if (contentType == null) {
                    response.setHeader("Content-Type", "application/json; charset=utf-8");
                } else if (!contentType.toLowerCase().contains("application/json")) {
                    response.addHeader("Content-Type", "application/json");
                }
                // For a thrown PRException the status is forced to 200 and the error travels in
                // the body; other throwables keep their current status.
                if (t instanceof PRException && response.getStatus() != HttpServletResponse.SC_OK) {
                    response.setStatus(HttpServletResponse.SC_OK);
                }
                try (PrintWriter writer = response.getWriter()) {
                    writer.write(JSON.toJSONString(fail));
                    writer.flush();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                // Returning here skips the status check below; the failure was already recorded by
                // setException above.
                return;
            }
        }
        //状态处理
        if (servletResponse instanceof HttpServletResponse) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            int status = response.getStatus();
            // Errors signalled only by status, such as a 404, are recorded with a null message.
            if (status >= HttpServletResponse.SC_BAD_REQUEST) {
                VisitHelp.setException(servletRequest, status, null);
            }
        }
    }
}
