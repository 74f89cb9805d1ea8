package com.alvero.util;

import static com.alvero.util.Assertions.requireNonNull;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class Strings {
    public static String replaceAll(String text, String from, String to) {
        // An empty "from" would never advance i and the loop would not end, so "from" must not be
        // empty.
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
                // With no match at all the original string is returned unchanged.
                if (i == 0) {
                    return text;
                }
                res.append(text.substring(i));
                break;
            }
        }
        // "" is returned only when a match ended exactly at the end of the text and nothing came
        // after it.
        return res != null ? res.toString() : "";
    }

    public static String normalizeProductName(String yjpProductName) {
        requireNonNull(yjpProductName);
        StringBuilder sb = new StringBuilder(yjpProductName.length());
        StringTokenizer st = new StringTokenizer(yjpProductName, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (sb.length() == 0) {
                sb.append(token);
            } else {
                sb.append(' ');
                if (token.equals("Microsoft") || token.equals("Visual") || token.equals("Studio")) {
                    sb.append(token);
                } else if ((token.length() < 2) || (!Character.isUpperCase(token.charAt(0))) || (Character.isUpperCase(token.charAt(1)))) {
                    sb.append(token);
                } else {
                    sb.append(token.toLowerCase());
                }
            }
        }
        return sb.toString();
    }

    public static boolean startsWithIgnoreCase(String s, String with) {
        int nLen = with.length();
        if (s.length() < nLen) return false;
        int i1 = 0, i2 = 0;
        while (--nLen >= 0) {
            if (Character.toLowerCase(s.charAt(i1++)) != Character.toLowerCase(with.charAt(i2++))) {
                return false;
            }
        }
        return true;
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

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(long value, int hexDigitCount) {
        char[] chars = new char[hexDigitCount];
        long v = value;
        for (int i = hexDigitCount - 1; i >= 0; i--) {
            // Only the low hexDigitCount digits are kept, so toHex(0x1234, 2) gives "34", and sign
            // bits fill a negative value.
            chars[i] = HEX_DIGITS[(int) v & 0xF];
            v >>= 4;
        }
        return new String(chars);
    }

    private static final ThreadLocal byteBuffer = new ThreadLocal() {
        protected Object initialValue() {
            return new byte[9];
        }

        // The buffer is zeroed on each get so that byte 0 stays zero, which keeps the BigInteger
        // positive.
        public Object get() {
            byte[] b = (byte[]) super.get();
            Arrays.fill(b, (byte) 0);
            return b;
        }
    };

    public static String toUnsignedString(long value) {
        if (value >= 0) {
            return Long.toString(value);
        } else {
            // Nine bytes with a zero high byte make the 64-bit pattern read as unsigned, e.g. -1
            // gives 18446744073709551615.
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

    public static byte[] toUtf8Bytes(String value) {
        requireNonNull(value);
        try {
            return value.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String nullToEmpty(String str) {
        return defaultIfNull(str, "");
    }

    public static String defaultIfNull(String str, String def) {
        requireNonNull(def);
        return str != null ? str : def;
    }

    public static String joinLines(String[] lines) {
        requireNonNull(lines);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // Every line, the last included, ends with a newline.
            sb.append(lines[i]).append('\n');
        }
        return sb.toString();
    }
}
