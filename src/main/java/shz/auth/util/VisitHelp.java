/*
 * Reads and updates the VisitDetail that VisitListener stores on each request, for a given request
 * or for the one bound to the current thread through ServletHelp.getRequest. Every accessor
 * returns null, and every updater does nothing, when there is no request or no detail attribute.
 * Addresses are also converted to and from long, IPv4 first and IPv6 otherwise.
 */
package shz.auth.util;

import java.util.function.Consumer;

import javax.servlet.ServletRequest;

import shz.auth.VisitDetail;
import shz.auth.listener.VisitListener;
import shz.core.NetHelp;
import shz.core.structure.StringDigit;

public final class VisitHelp {

    private VisitHelp() {
        throw new IllegalStateException();
    }

    public static VisitDetail getDetail(ServletRequest request) {
        // Null also when the listener did not run for this request.
        return request == null ? null : (VisitDetail) request.getAttribute(VisitListener.VISIT_DETAIL);
    }

    public static VisitDetail getDetail() {
        return getDetail(ServletHelp.getRequest());
    }


    /**
     * The consumer changes the detail in place, so nothing needs to be written back to the
     * request.
     */
    public static void setDetail(ServletRequest request, Consumer<VisitDetail> consumer) {
        if (consumer == null) return;

        final VisitDetail detail = getDetail(request);
        if (detail != null) {
            consumer.accept(detail);
        }
    }

    public static void setDetail(Consumer<VisitDetail> consumer) {
        setDetail(ServletHelp.getRequest(), consumer);
    }

    public static void setException(ServletRequest request, int code, String msg) {
        setDetail(request, record -> {
            // Only the first reported exception is kept, and later calls leave code and message
            // unchanged. The identity test relies on the listener having set Boolean.FALSE.
            if (record.getException() == Boolean.FALSE) {
                record.setException(Boolean.TRUE);
                record.setExceptionCode(code);
                record.setExceptionMsg(msg);
            }
        });
    }

    public static void setException(int code, String msg) {
        setException(ServletHelp.getRequest(), code, msg);
    }

    public static long ipToLong(String ip) {
        long val = NetHelp.ipv4ToLong(ip);
        // A result of -1 from the IPv4 conversion sends the address through the IPv6 conversion
        // instead.
        if (val == -1) {
            val = StringDigit.IP_V6.toLong(ip);
        }
        return val;
    }

    public static String longToIp(long ip) {
        String strIp = NetHelp.longToIpv4(ip);
        // The value counts as IPv4 only if turning it into an IPv4 string and back gives the same
        // number; otherwise it is rendered as IPv6.
        final long longIp = NetHelp.ipv4ToLong(strIp);
        if (longIp == ip) {
            return strIp;
        }
        return StringDigit.IP_V6.fromLong(ip);
    }

    public static String getIp(ServletRequest request) {
        VisitDetail detail = getDetail(request);
        return detail == null ? null : detail.getIp();
    }

    public static String getIp() {
        return getIp(ServletHelp.getRequest());
    }

    public static Long getUserid(ServletRequest request) {
        VisitDetail detail = getDetail(request);
        return detail == null ? null : detail.getUserid();
    }

    public static Long getUserid() {
        return getUserid(ServletHelp.getRequest());
    }

    public static String getUsername(ServletRequest request) {
        VisitDetail detail = getDetail(request);
        return detail == null ? null : detail.getUsername();
    }

    public static String getUsername() {
        return getUsername(ServletHelp.getRequest());
    }
}
