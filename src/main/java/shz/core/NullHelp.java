/*
 * Null and emptiness tests: text counts as blank when null or all whitespace, while any other
 * object, even an empty collection, is never blank.
 */
package shz.core;

import java.util.Map;

/**
 * 空值判断
 */
public final class NullHelp {

    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * null或仅含空白字符的字符序列为空,其他对象不为空
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) return true;
        if (!(obj instanceof CharSequence)) return false;
        final CharSequence cs = (CharSequence) obj;
        for (int i = 0; i < cs.length(); ++i) {
            // Character.isWhitespace is false for the non-breaking space U+00A0, so text made of
            // it is not blank.
            if (!Character.isWhitespace(cs.charAt(i))) return false;
        }
        return true;
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean nonEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
