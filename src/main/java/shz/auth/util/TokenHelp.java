/*
 * Looks up a token by name in the request header, then the query string, then the cookies, and
 * returns the first value found or null. A second helper joins address and browser fields into one
 * colon-separated string.
 */
package shz.auth.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import shz.core.NullHelp;

public final class TokenHelp {

    private TokenHelp() {
        throw new IllegalStateException();
    }

    public static String getToken(HttpServletRequest request, String key) {
        String token = request.getHeader(key);
        if (NullHelp.nonBlank(token)) {
            return token;
        }
        String queryString = request.getQueryString();
        if (NullHelp.nonBlank(queryString)) {
            final String[] array = queryString.split("&");
            for (String s : array) {
                // A pair matches only when the key is followed directly by '='. For key "token",
                // the query "tokenX=1&token=abc" yields "abc". The value is returned as it appears
                // in the query string, without URL decoding.
                if (s.startsWith(key) && s.length() > key.length() && s.charAt(key.length()) == '=') {
                    return s.substring(key.length() + 1);
                }
            }
        }
        Cookie[] cookies = request.getCookies();
        if (NullHelp.nonEmpty(cookies)) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(key)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Fields are joined with colons in a fixed order; a null field becomes the text "null".
     */
    public static String signData(String ip, String browser, String browserVersion, String os) {
        return ip + ":" + browser + ":" + browserVersion + ":" + os;
    }

}
