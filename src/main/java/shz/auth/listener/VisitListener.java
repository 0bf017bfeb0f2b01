/*
 * Builds a VisitDetail as each servlet request is initialised and stores it as a request attribute
 * under VISIT_DETAIL, where VisitHelp later reads and updates it. Time, login and exception
 * defaults are set for any request. Address, path, method, referer, user-agent fields and the ajax
 * flag are added only for an HttpServletRequest, with ServletHelp parsing the headers.
 */
package shz.auth.listener;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.time.LocalDateTime;
import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import shz.auth.VisitDetail;
import shz.auth.util.ServletHelp;
import shz.core.Coder;
import shz.core.Help;

public class VisitListener implements ServletRequestListener {
    /**
     * The key is computed once at class initialisation by hashing a generated id, so readers must
     * use this constant and never a literal.
     */
    public static final String VISIT_DETAIL = Coder.sha256(Help.nanoId().getBytes());

    public VisitListener() {
    }

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
        final ServletRequest servletRequest = sre.getServletRequest();
        if (servletRequest == null) return;
        final VisitDetail detail = new VisitDetail();
        // The attribute is stored before the fields are filled. The same object is then changed in
        // place, so readers see the values, and a failure during user-agent parsing still leaves a
        // partly filled record on the request.
        servletRequest.setAttribute(VISIT_DETAIL, detail);

        detail.setCreateTime(LocalDateTime.now());
        detail.setLogin(Boolean.FALSE);
        // VisitHelp.setException compares this field by identity with Boolean.FALSE, so it must
        // start as that constant.
        detail.setException(Boolean.FALSE);

        if (servletRequest instanceof HttpServletRequest) {
            final HttpServletRequest request = (HttpServletRequest) servletRequest;
            detail.setIp(ServletHelp.getIp(request));
            detail.setPort(request.getRemotePort());
            detail.setPath(request.getServletPath());
            detail.setMethod(request.getMethod());
            detail.setReferer(request.getHeader("Referer"));
            final UserAgent userAgent = ServletHelp.getUserAgent(request);
            // Optional turns a missing browser, version or operating system into null instead of
            // throwing.
            detail.setBrowser(Optional.ofNullable(userAgent.getBrowser()).map(Browser::getName).orElse(null));
            detail.setBrowserVersion(Optional.ofNullable(userAgent.getBrowserVersion()).map(Version::getVersion).orElse(null));
            detail.setOs(Optional.ofNullable(userAgent.getOperatingSystem()).map(OperatingSystem::getName).orElse(null));
            detail.setAjax(ServletHelp.isAjax(request));
        }
    }

}
