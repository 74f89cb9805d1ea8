/*
 * String helpers: substring replacement, block-comment stripping, fixed-width hex and
 * unsigned-decimal formatting, null defaults, and small splitting and joining helpers. Several
 * come in near-identical pairs, such as replace and replaceAll, stripBlockComments and
 * stripComments, toHexX and toHex, toUnsignedDecimal and toUnsignedString, normalizeProductName
 * and normalizeWords, and defaultIfNull and nullToDefault. Hex output is upper case, built from
 * the HEX_DIGITS table, and its widths come from ProfilerEnv's KIND constants. The
 * unsigned-decimal methods reuse a per-thread 9-byte buffer that is zeroed on each fetch instead
 * of allocating a scratch array per call. Argument checks go through Preconditions and throw
 * IllegalArgumentException.
 */
package com.alvero.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringTokenizer;

import static com.alvero.ProfilerEnv.KIND_EIGHT;
import static com.alvero.ProfilerEnv.KIND_FOUR;
import static com.alvero.ProfilerEnv.KIND_SIXTEEN;
import static com.alvero.ProfilerEnv.KIND_TWO;
import static com.alvero.util.Preconditions.check;
import static com.alvero.util.Preconditions.checkNotNull;

public final class Strings {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * Scans left to right with indexOf and resumes after each match, so matches never overlap:
     * replacing "aa" with "b" in "aaa" gives "ba". The builder is created only on the first match,
     * and when there is no match the input object itself is returned.
     */
    public static String replace(final String input,
                                 final String from,
                                 final String to) {
        // A pattern longer than the input cannot occur in it, and an empty one replaces nothing, so
        // the input is returned unchanged.
        if (input.length() < from.length() || from.isEmpty()) {
            return input;
        }
        StringBuilder result = null;
        int start = 0;
        while (start < input.length()) {
            final int nextOccurence = input.indexOf(from, start);
            if (nextOccurence >= 0) {
                if (result == null) {
                    result = new StringBuilder();
                }
                result.append(input.substring(start, nextOccurence));
                result.append(to);
                start = nextOccurence + from.length();
            }
            else {
                if (start == 0) {
                    return input;
                }
                result.append(input.substring(start));
                break;
            }
        }
        // The loop also ends when a match finishes exactly at the end of the input, with no tail
        // to append; e.g. replacing "ab" with "y" in "xab" gives "xy".
        return (result != null) ? result.toString() : "";
    }

    /**
     * Splits on spaces, so runs of spaces collapse to one and tabs are not separators. The first
     * token is kept as is, and later tokens that look capitalized are lower-cased: "Java Virtual
     * Machine" becomes "Java virtual machine", while "JVM" and "x" stay unchanged.
     */
    public static String normalizeProductName(final String name) {
        checkNotNull(name);
        final StringBuilder builder = new StringBuilder(name.length());
        final StringTokenizer tok = new StringTokenizer(name, " ");
        while (tok.hasMoreTokens()) {
            final String token = tok.nextToken();
            if (builder.length() == 0) {
                builder.append(token);
            }
            else {
                builder.append(' ');
                // These three words are kept capitalized even though they would match the rule
                // below.
                if (token.equals("Microsoft") || token.equals("Visual") || token.equals("Studio")) {
                    builder.append(token);
                }
                else if ((token.length() >= 2) && Character.isUpperCase(token.charAt(0))
                         && !Character.isUpperCase(token.charAt(1))) {
                    builder.append(token.toLowerCase());
                }
                else {
                    builder.append(token);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Compares the first substring.length() chars pairwise after Character.toLowerCase. An empty
     * substring matches any string, and a substring longer than object returns false before any
     * char is read.
     */
    public static boolean startsWithIgnoreCase(final String object, final String substring) {
        int size = substring.length();
        if (object.length() < size) {
            return false;
        }
        int i = 0;
        int j = 0;
        while (--size >= 0) {
            final char ci = Character.toLowerCase(object.charAt(i++));
            final char cj = Character.toLowerCase(substring.charAt(j++));
            if (ci != cj) {
                return false;
            }
        }
        return true;
    }

    public static String stripBlockComments(final String source) {
        boolean insideComment = false;
        final StringBuilder result = new StringBuilder();
        final int lengthMinus1 = source.length() - 1;
        for (int i = 0; i <= lengthMinus1; ++i) {
            // The last char has no partner, so it is handled alone in the else branch; this also
            // keeps substring(i, i + 2) in range.
            if (i != lengthMinus1) {
                final String pair = source.substring(i, i + 2);
                if ("/*".equals(pair)) {
                    if (!insideComment) {
                        insideComment = true;
                        ++i; // skip next char as we process char pair
                        continue;
                    }
                }
                else if ("*/".equals(pair)) {
                    if (insideComment) {
                        insideComment = false;
                        ++i; // skip next char as we process char pair
                        continue;
                    }
                }
                if (!insideComment) {
                    result.append(source.charAt(i));
                }
            }
            else {
                if (!insideComment) {
                    result.append(source.charAt(i));
                }
            }
        }
        return result.toString();
    }

    /**
     * Masks to 0..255 so a negative byte gives two digits: -1 becomes "FF".
     */
    public static String toHexByte(final byte v) {
        return toPaddedHex(v & 0xFF, KIND_TWO);
    }

    /**
     * A char is already unsigned, so no mask is needed for four digits.
     */
    public static String toHexChar(final char v) {
        return toPaddedHex(v, KIND_FOUR);
    }

    public static String toHexShort(final short v) {
        return toPaddedHex(v & 0xFFFF, KIND_FOUR);
    }

    /**
     * The long mask 0xFFFFFFFFL keeps the int's 32 bits unsigned, so -1 gives "FFFFFFFF".
     */
    public static String toHexInt(final int v) {
        return toPaddedHex(v & 0xFFFFFFFFL, KIND_EIGHT);
    }

    public static String toHexLong(final long v) {
        return toPaddedHex(v, KIND_SIXTEEN);
    }

    /**
     * @return hexadecimal string representation of {@code v} without leading zeroes.
     */
    public static String toTrimmedHex(final long v) {
        // Zero is handled here because skipping every '0' of "0000000000000000" would leave an
        // empty string.
        if (v == 0) {
            return "0";
        }
        // Pads to 16 digits and then skips the leading zeros: 0x1A gives "000000000000001A" and
        // then "1A".
        final String allDigits = toHexLong(v);
        int i = 0;
        while (i < allDigits.length() && allDigits.charAt(i) == '0') {
            ++i;
        }
        return allDigits.substring(i);
    }

    /**
     * Reads v as an unsigned 64-bit value. A negative v is written big-endian into the last 8
     * bytes of a 9-byte buffer whose first byte stays 0, so BigInteger sees a positive number; -1
     * gives 18446744073709551615.
     */
    public static String toUnsignedDecimal(long v) {
        if (v >= 0) {
            return Long.toString(v);
        }
        final byte[] result = (byte[])threadBuffer.get();
        for (int i = 0; i < 8; ++i) {
            // Fills from the last index backwards, taking the lowest byte of v each time.
            result[result.length - i - 1] = (byte)v;
            v >>= 8;
        }
        return new BigInteger(result).toString();
    }

    /**
     * Writes exactly minDigits digits, starting from the lowest nibble and moving leftwards, so
     * higher bits are dropped and smaller values are zero-padded: (0x1234, 2) gives "34" and (0xA,
     * 4) gives "000A".
     */
    public static String toPaddedHex(long v, final int minDigits) {
        final char[] result = new char[minDigits];
        for (int i = minDigits - 1; i >= 0; --i) {
            final int d = (int)v & 15;
            result[i] = HEX_DIGITS[d];
            v >>= 4;
        }
        return new String(result);
    }

    /**
     * Indexed by nibble value, 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Per-thread scratch buffer, zeroed on each {@code get()}.
     */
    private static final ThreadLocal threadBuffer = new ThreadLocal() {
        // KIND_EIGHT + 1 = 9 bytes: eight for the long, plus a leading zero byte that keeps
        // BigInteger's value non-negative.
        protected Object initialValue() {
            return new byte[KIND_EIGHT + 1];
        }

        // Each fetch returns the same per-thread array, cleared first so earlier contents never
        // reach the next BigInteger.
        public Object get() {
            final byte[] result = (byte[])super.get();
            Arrays.fill(result, (byte)0); // clean stale values
            return result;
        }
    };

    /**
     * Every Java platform must support UTF-8, so the checked exception is wrapped in an unchecked
     * one instead of being declared.
     */
    public static byte[] toUtf8Bytes(final String value) {
        checkNotNull(value);
        try {
            return value.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String nullToEmpty(final String value) {
        return defaultIfNull(value, "");
    }

    /**
     * Only the default is checked, so value may be null, but a null default throws even when value
     * is not null.
     */
    public static String defaultIfNull(final String value, final String defaultValue) {
        checkNotNull(defaultValue);
        return value != null ? value : defaultValue;
    }

    /**
     * The result can be up to maxLength + 3 chars, since "..." is added after the cut: ("abcdef",
     * 3) gives "abc...".
     */
    public static String truncate(final String value, final int maxLength) {
        checkNotNull(value);
        check(maxLength > 0);
        return value.length() <= maxLength ? value : value.substring(0, maxLength) + "...";
    }

    /**
     * Only ' ' and '\n' count as whitespace here; each run of them becomes one space, while tabs
     * and '\r' are kept. Leading and trailing runs also become one space each, so "\n a \n\nb "
     * gives " a b ".
     */
    public static String collapseWhitespace(final String value) {
        checkNotNull(value);
        final int length = value.length();
        final StringBuilder sb = new StringBuilder(length);
        boolean lastSpace = false;
        for (int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            if (c == '\n' || c == ' ') {
                if (!lastSpace) {
                    sb.append(' ');
                    lastSpace = true;
                }
            }
            else {
                sb.append(c);
                lastSpace = false;
            }
        }
        return sb.toString();
    }

    /**
     * Every line, the last one included, is followed by '\n': an empty array gives "" and {"a",
     * "b"} gives "a\nb\n".
     */
    public static String joinLines(String[] lines) {
        checkNotNull(lines);
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            builder.append(lines[i]);
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Cuts at the first char of input that appears in chars: ("key=v;x", "=;") gives "key". If
     * there is no such char, or either string is empty, the whole input is returned.
     */
    public static String substringBeforeAny(String input, String chars) {
        checkNotNull(input);
        checkNotNull(chars);
        if (input.isEmpty() || chars.isEmpty()) {
            return input;
        }
        final int charCount = chars.length();
        final int inputLength = input.length();
        for (int i = 0; i < inputLength; ++i) {
            final char c = input.charAt(i);
            for (int j = 0; j < charCount; ++j) {
                if (c == chars.charAt(j)) {
                    return input.substring(0, i);
                }
            }
        }
        return input;
    }

    /**
     * Scans from the end and returns what follows the last char found in chars: ("a/b\\c", "/\\")
     * gives "c". If that char is the final one, the result is empty.
     */
    public static String substringAfterLastAny(String input, String chars) {
        checkNotNull(input);
        checkNotNull(chars);
        if (input.isEmpty() || chars.isEmpty()) {
            return input;
        }
        final int charCount = chars.length();
        for (int i = input.length() - 1; i >= 0; --i) {
            final char c = input.charAt(i);
            for (int j = 0; j < charCount; ++j) {
                if (c == chars.charAt(j)) {
                    return input.substring(i + 1);
                }
            }
        }
        return input;
    }

    /**
     * Removes one occurrence only: ("aab", "a") gives "ab".
     */
    public static String removePrefix(String input, String prefix) {
        checkNotNull(input);
        checkNotNull(prefix);
        if (input.startsWith(prefix)) {
            return input.substring(prefix.length());
        }
        return input;
    }

    public static String removeSuffix(String input, String suffix) {
        checkNotNull(input);
        checkNotNull(suffix);
        if (input.endsWith(suffix)) {
            return input.substring(0, input.length() - suffix.length());
        }
        return input;
    }

    /**
     * Appends the option to a comma-separated list; an empty option adds nothing.
     */
    public static void appendOption(final StringBuilder builder, final String option) {
        checkNotNull(option);
        if (!option.isEmpty()) {
            appendCommaSeparated(builder, option);
        }
    }

    /**
     * Whether a comma is added depends on the builder's length, so a builder that already holds
     * other text also gets a comma first.
     */
    public static void appendCommaSeparated(final StringBuilder builder, final String item) {
        if (builder.length() != 0) {
            builder.append(',');
        }
        builder.append(item);
    }

    /**
     * A null comes back unquoted, as null, so it can be told apart from the string "null", which
     * comes back quoted.
     */
    public static String quoteForDisplay(final String value) {
        return value == null ? "null" : '"' + value + '"';
    }

    /**
     * A count of 0 gives ""; a negative count throws NegativeArraySizeException.
     */
    public static String repeatChar(char c, int count) {
        char[] array = new char[count];
        Arrays.fill(array, c);
        return new String(array);
    }

    /**
     * Same left-to-right, non-overlapping scan as replace, returning text itself when it has no
     * match.
     */
    public static String replaceAll(String text, String from, String to) {
        if (text.length() < from.length()) {
            return text;
        }

        StringBuilder res = null;
        for (int i = 0; i < text.length(); ) {
            int n = text.indexOf(from, i);
            if (n >= 0) {
                if (res == null) {
                    res = new StringBuilder();
                }
                res.append(text.substring(i, n)).append(to);
                i = n + from.length();
            } else {
                if (i == 0) {
                    return text;
                }
                res.append(text.substring(i));
                break;
            }
        }
        return res != null ? res.toString() : "";
    }


    public static String stripComments(String src) {
        boolean in_comment = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = src.length(); i < len; i++) {
            if (i == len - 1) {
                if (!in_comment) {
                    sb.append(src.charAt(i));
                }
                break;
            } else {
                String two_ch = src.substring(i, i + 2);
                if ("/*".equals(two_ch)) {
                    if (!in_comment) {
                        in_comment = true;
                        i++;
                    }
                } else if ("*/".equals(two_ch)) {
                    if (in_comment) {
                        in_comment = false;
                        i++;
                    } else {
                        sb.append(src.charAt(i));
                    }
                } else {
                    if (!in_comment) {
                        sb.append(src.charAt(i));
                    }
                }
            }
        }
        return sb.toString();
    }

    public static String toHex(byte value) {
        return toHex(value, 2);
    }

    public static String toHex(char value) {
        return toHex(value, 4);
    }

    public static String toHex(short value) {
        return toHex(value, 4);
    }

    public static String toHex(int value) {
        return toHex(value, 8);
    }

    public static String toHex(long value) {
        return toHex(value, 16);
    }


    /**
     * The narrower overloads widen their argument with sign extension, so (byte) -1 becomes -1L.
     * Only the lowest hexDigitCount nibbles are read, though, so toHex((byte) -1) still gives
     * "FF".
     */
    public static String toHex(long value, int hexDigitCount) {
        char[] chars = new char[hexDigitCount];
        long v = value;
        for (int i = hexDigitCount - 1; i >= 0; i--) {
            chars[i] = HEX_DIGITS[(int) v & 0xF];
            v >>= 4;
        }
        return new String(chars);
    }

    /**
     * Nine bytes for the same reason as threadBuffer: eight for the value, plus a leading zero
     * byte.
     */
    private static final ThreadLocal byteBuffer = new ThreadLocal() {
        protected Object initialValue() {
            return new byte[9];
        }

        public Object get() {
            byte[] b = (byte[]) super.get();
            Arrays.fill(b, (byte) 0);
            return b;
        }
    };

    /**
     * Same conversion as toUnsignedDecimal, using its own per-thread buffer; Long.MIN_VALUE gives
     * 9223372036854775808.
     */
    public static String toUnsignedString(long value) {
        if (value >= 0) {
            return Long.toString(value);
        } else {
            byte[] buffer = (byte[]) byteBuffer.get();
            long v = value;
            for (int i = 0; i < 8; i++) {
                buffer[buffer.length - i - 1] = (byte) v;
                v >>= 8;
            }
            BigInteger bi = new BigInteger(buffer);
            return bi.toString();
        }
    }

    /**
     * Lower-cases each capitalized word after the first one,
     * keeping "Microsoft", "Visual" and "Studio" as they are.
     */
    public static String normalizeWords(String name) {
        Preconditions.checkNotNull(name);

        StringBuilder result = new StringBuilder(name.length());
        StringTokenizer s = new StringTokenizer(name, " ");
        while (s.hasMoreTokens()) {
            String token = s.nextToken();
            if (result.length() == 0) {
                result.append(token);
                continue;
            }

            result.append(' ');

            if (token.equals("Microsoft") || token.equals("Visual") ||
                    token.equals("Studio")) {
                result.append(token);
                continue;
            }

            // Same rule as normalizeProductName: a token is lowered only if it has at least two
            // chars, its first is upper case and its second is not.
            if (token.length() >= 2 && Character.isUpperCase(token.charAt(0)) &&
                    !Character.isUpperCase(token.charAt(1)))
            {
                result.append(token.toLowerCase());
            } else {
                result.append(token);
            }
        }
        return result.toString();
    }

    /**
     * @param x maybe null
     */
    public static String nullToDefault(String x, String def) {
        // Only def is checked, so x may be null but def may not.
        Preconditions.checkNotNull(def);
        return x != null? x : def;
    }
}
