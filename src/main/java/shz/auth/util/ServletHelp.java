/*
 * Static helpers over servlet requests. They reach the request and response bound to the current
 * thread through Spring's RequestContextHolder, derive the client address from proxy headers,
 * parse the User-Agent and detect ajax calls. They also read the body and build a digest key for
 * spotting repeated submissions. Body reading and the repeat key prefer Spring's
 * ContentCachingRequestWrapper, whose cached bytes can be read without touching the input stream.
 */
package shz.auth.util;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.core.Coder;
import shz.core.IOHelp;
import shz.core.PRException;

public final class ServletHelp {

    private ServletHelp() {
        throw new IllegalStateException();
    }


    /**
     * Returns null when no request is bound to the current thread or the bound attributes are not
     * servlet-based, as outside a web request.
     */
    public static HttpServletRequest getRequest() {
        final RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) requestAttributes).getRequest();
        }
        return null;
    }

    public static HttpServletResponse getResponse() {
        final RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) requestAttributes).getResponse();
        }
        return null;
    }


    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (isIp(ip)) return cleanIp(ip);

        ip = request.getHeader("Proxy-Client-IP");
        if (isIp(ip)) return cleanIp(ip);

        ip = request.getHeader("WL-Proxy-Client-IP");
        if (isIp(ip)) return cleanIp(ip);

        ip = request.getHeader("HTTP_CLIENT_IP");
        if (isIp(ip)) return cleanIp(ip);

        ip = request.getHeader("X-Real-IP");
        if (isIp(ip)) return cleanIp(ip);
        return cleanIp(request.getRemoteAddr());
    }

    private static boolean isIp(String ip) {
        return ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip);
    }

    // Keeps the first address of a comma-separated proxy chain and maps the IPv6 loopback to 127.0.0.1
    private static String cleanIp(String ip) {
        final int idx = ip.indexOf(",");
        if (idx != -1) ip = ip.substring(0, idx);
        return ip.equals("0:0:0:0:0:0:0:1") ? "127.0.0.1" : ip;
    }


    public static UserAgent getUserAgent(HttpServletRequest request) {
        return UserAgent.parseUserAgentString(request.getHeader("User-Agent"));
    }

    /**
     * A request counts as ajax if Accept contains application/json or X-Requested-With contains
     * XMLHttpRequest, both compared case-insensitively; Accept is checked first.
     */
    public static boolean isAjax(HttpServletRequest request) {
        String header = request.getHeader("Accept");
        if (header != null && header.toLowerCase().contains("application/json")) {
            return true;
        }
        header = request.getHeader("X-Requested-With");
        return header != null && header.toLowerCase().contains("xmlhttprequest");
    }

    public static String getBody(HttpServletRequest request) {
        if (request == null) return null;

        // The wrapper holds only the bytes already read through it, so the result is an empty
        // string when nothing has consumed the body yet.
        if (request instanceof ContentCachingRequestWrapper) {
            final ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper) request;
            try {
                return new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
            } catch (UnsupportedEncodingException e) {
                // Failures are rethrown as PRException, which must be unchecked since the method
                // declares no checked exceptions.
                throw PRException.of(e);
            }
        }

        try {
            String enc = request.getCharacterEncoding();
            // With no declared encoding, the stream is decoded as ISO-8859-1.
            Charset cs = enc == null ? StandardCharsets.ISO_8859_1 : Charset.forName(enc);
            final StringWriter sw = new StringWriter();
            // This reads the raw input stream, so afterwards the body is no longer available to
            // other readers of this request.
            IOHelp.read(IOHelp.getBr(request.getInputStream(), cs), sw);
            return sw.toString();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    // Digest of path, method and body, used to recognise repeated submissions
    public static String repeatedKey(HttpServletRequest request) {
        if (request == null) return null;
        String body = null;

        if (request instanceof ContentCachingRequestWrapper) {
            final ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper) request;

            // The body is reduced to an md5 of the bytes cached so far.
            body = Coder.md5(requestWrapper.getContentAsByteArray());
        } else {
            try {
                // Here the input stream is hashed, which consumes it. On an IOException the body
                // stays null, and the key is built from the text "null".
                body = Coder.md5(request.getInputStream());
            } catch (IOException ignored) {
            }
        }

        // Path, method and body digest are joined with colons, as in "/order:POST:" followed by
        // the body digest, and then hashed again, so equal path, method and body always give equal
        // keys.
        return Coder.md5((request.getServletPath() + ":" + request.getMethod() + ":" + body).getBytes());
    }

}
