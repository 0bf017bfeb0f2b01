/*
 * Static hashing helpers: each call gets a fresh MessageDigest for the named algorithm, hashes the
 * bytes and renders the digest as lowercase hex; the stream form reads the whole stream into
 * memory first.
 */
package shz.core;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要,结果为小写十六进制
 */
public final class Coder {

    /**
     * Throws even when invoked through reflection, so no instance can exist.
     */
    private Coder() {
        throw new IllegalStateException();
    }

    public static String sha256(byte[] bytes) {
        return hex(digest("SHA-256").digest(bytes));
    }

    public static String md5(byte[] bytes) {
        return hex(digest("MD5").digest(bytes));
    }

    public static String md5(InputStream is) throws IOException {
        return md5(IOHelp.read(is));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw PRException.of(e);
        }
    }

    private static String hex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length << 1);
        // Each byte gives two hex digits, high nibble first; masking with 0xf drops the sign
        // extension, so byte -1 becomes "ff".
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }
}
