/*
 * Makes a servlet request body readable many times. The constructor reads the whole input stream
 * into a byte array once, and each getInputStream call returns a fresh stream over that array.
 * getReader decodes the same bytes with the request's declared charset, falling back to
 * ISO-8859-1. getContentAsByteArray returns the array itself.
 */
package shz.auth;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.core.IOHelp;
import shz.core.PRException;

/**
 * @see org.springframework.web.util.ContentCachingRequestWrapper
 * 重新实现getReader(),可重复可读取数据的ServletRequest
 */
public final class ReusableRequestWrapper extends ContentCachingRequestWrapper {
    /**
     * Charset used by getReader; it is ISO-8859-1 when the request declares no encoding or an
     * unsupported one.
     */
    final Charset charset;
    final byte[] body;

    /**
     * 读取并缓存给定请求的请求体
     *
     * @param request the original servlet request
     */
    public ReusableRequestWrapper(HttpServletRequest request) {
        super(request);
        String enc = request.getCharacterEncoding();
        if (enc == null) {
            charset = StandardCharsets.ISO_8859_1;
        } else {
            Charset temp;
            try {
                temp = Charset.forName(enc);
            } catch (UnsupportedCharsetException ignored) {
                temp = StandardCharsets.ISO_8859_1;
            }
            charset = temp;
        }
        try {
            // The original stream is consumed here, so the wrapper must be built before anything
            // else reads the request body.
            body = IOHelp.read(request.getInputStream());
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call starts a new stream at byte 0, so separate readers downstream never share a
        // read position.
        return new ReusableServletInputStream(body);
    }

    private static final class ReusableServletInputStream extends ServletInputStream {
        private final ByteArrayInputStream bais;

        private ReusableServletInputStream(byte[] body) {
            this.bais = new ByteArrayInputStream(body);
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            //未实现
        }

        @Override
        public int read() {
            // Returns -1 at the end of the cached body, as ByteArrayInputStream does.
            return bais.read();
        }
    }

    //********************************************************************************************

    @Override
    public BufferedReader getReader() {
        return IOHelp.getBr(getInputStream(), charset);
    }

    @Override
    public byte[] getContentAsByteArray() {
        // Returns the cached array itself rather than a copy.
        return body;
    }
}
