/*
 * Static helpers for random URL-safe identifiers and JavaBeans-style name decapitalising.
 */
package shz.core;

import java.beans.Introspector;
import java.security.SecureRandom;

public final class Help {

    private Help() {
        throw new IllegalStateException();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET = "_-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * 21位URL安全的随机id
     */
    public static String nanoId() {
        final char[] id = new char[21];
        // Each of the 21 characters is drawn uniformly from the 64-symbol alphabet by
        // SecureRandom, giving 126 random bits.
        for (int i = 0; i < id.length; ++i) id[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        return new String(id);
    }

    /**
     * 类名对应的bean名称,如 VisitFilter -> visitFilter
     */
    public static String pojo(String name) {
        // Introspector leaves names whose first two letters are upper case unchanged, so "URL"
        // stays "URL".
        return Introspector.decapitalize(name);
    }
}
