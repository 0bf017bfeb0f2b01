/*
 * Stream helpers that copy every byte of an InputStream into an array, wrap a stream in a buffered
 * reader for a charset, and pump a Reader into a Writer; none of them closes the streams it is
 * given.
 */
package shz.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 输入输出
 */
public final class IOHelp {

    private IOHelp() {
        throw new IllegalStateException();
    }

    /**
     * 读取流中的全部字节
     */
    public static byte[] read(InputStream is) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) baos.write(buffer, 0, len);
        return baos.toByteArray();
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * 将读取的全部字符写入writer
     */
    public static void read(Reader reader, Writer writer) throws IOException {
        final char[] buffer = new char[8192];
        int len;
        while ((len = reader.read(buffer)) != -1) writer.write(buffer, 0, len);
        // Flushed so buffered output reaches its target, but the writer is left open for the
        // caller.
        writer.flush();
    }
}
