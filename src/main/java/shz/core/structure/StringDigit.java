/*
 * Maps strings over a fixed alphabet to negative longs and back by bijective base-n numbering,
 * where digits run from 1 to n so no two strings share a value. toLong builds the number with
 * overflow checks and stores its bitwise complement; fromLong undoes both steps.
 */
package shz.core.structure;

/**
 * 将字符串视为以给定字母表为数字的(双射)数,与负的长整型一一对应
 */
public final class StringDigit {
    /**
     * IPv6文本的字母表
     */
    public static final StringDigit IP_V6 = new StringDigit(":0123456789abcdef");

    private final String alphabet;

    private StringDigit(String alphabet) {
        this.alphabet = alphabet;
    }

    /**
     * 字符串转为负数,超出长整型范围或含字母表外的字符则抛出IllegalArgumentException
     */
    public long toLong(String text) {
        long val = 0;
        for (int i = 0; i < text.length(); ++i) {
            final int digit = alphabet.indexOf(text.charAt(i));
            if (digit == -1) throw new IllegalArgumentException("非法字符:" + text);
            try {
                // Digit values are index plus one: with the 17-character IPv6 alphabet, "::" gives
                // 1*17+1 = 18, stored as -19; the empty string gives 0, stored as -1.
                val = Math.addExact(Math.multiplyExact(val, alphabet.length()), digit + 1);
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException("超出长整型范围:" + text);
            }
        }
        return ~val;
    }

    /**
     * toLong的逆运算
     */
    public String fromLong(long number) {
        if (number >= 0) throw new IllegalArgumentException("非法数值:" + number);
        long val = ~number;
        final StringBuilder sb = new StringBuilder();
        while (val > 0) {
            // Subtracting one maps digit values 1..n back to indices 0..n-1: for 18, (17 % 17)
            // gives ':' and 17 / 17 leaves 1, which gives ':' again.
            sb.append(alphabet.charAt((int) ((val - 1) % alphabet.length())));
            val = (val - 1) / alphabet.length();
        }
        return sb.reverse().toString();
    }
}
