package com.alvero.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Utilities for working with strings.
 */
public final class Strings {
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public static String replaceAll(String input, String oldSubstr, String newSubstr) {
    if (input.length() < oldSubstr.length()) return input;
    StringBuilder r = null;
    int i = 0;
    while (true) {
      if (i >= input.length()) {
        if (i == 0) {
          return input;
        }
        break;
      }
      int index1 = input.indexOf(oldSubstr, i);
      if (index1 < 0) {
        if (i == 0) {
          return input;
        }
        r.append(input.substring(i));
        break;
      }
      if (r == null) {
        r = new StringBuilder();
      }
      r.append(input.substring(i, index1));
      // Replaced text is not searched again, so replacing "a" with "aa" in "aa" gives "aaaa".
      r.append(newSubstr);
      i = index1 + oldSubstr.length();
    }

    // A non-empty input always returns from inside the loop or leaves with r set, so "" is reached
    // only for an empty input.
    return r != null ? r.toString() : "";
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
   * An empty prefix matches any string.
   */
  public static boolean startsWithIgnoreCase(String s, String prefix) {
    int prefixLen = prefix.length();
    if (s.length() < prefixLen) return false;
    for (int i = 0, j = 0; --prefixLen >= 0;) {
      if (Character.toLowerCase(s.charAt(i++)) != Character.toLowerCase(prefix.charAt(j++)))
        return false;
    }
    return true;
  }

  public static String stripComments(String s) {
    boolean insideComment = false;
    StringBuilder result = new StringBuilder();
    for (int i = 0, n = s.length(), lastIndex = n - 1; i < n; i++) {
      if (!(i == lastIndex)) {
        String two = s.substring(i, i + 2);
        if ("/*".equals(two)) {
          if (!insideComment) {
            insideComment = true;
            i++;
            continue;
          }
        } else if ("*/".equals(two)) {
          if (insideComment) {
            insideComment = false;
            i++;
            continue;
          }
        }
      }

      if (!insideComment) {
        result.append(s.charAt(i));
      }
    }
    return result.toString();
  }

  public static String toHexByte(byte value) {
    return toHex(value, 2);
  }

  public static String toHexChar(char value) {
    return toHex(value, 4);
  }

  public static String toHexShort(short value) {
    return toHex(value, 4);
  }

  public static String toHexInt(int value) {
    return toHex(value, 8);
  }

  public static String toHexLong(long value) {
    return toHex(value, 16);
  }

  public static String toHex(long value, int digits) {
    char[] result = new char[digits];
    long v = value;
    for (int i = digits - 1; i >= 0; i--) {
      result[i] = HEX_DIGITS[(int)v & 0xF];
      v >>= 4;
    }

    return new String(result);
  }

  /**
   * Returns the decimal representation of the value read as unsigned.
   */
  public static String toUnsignedString(long n) {
    if (n >= 0) return Long.toString(n);

    byte[] buffer = (byte[])BYTE_BUFFER.get();
    long v = n;
    // The 8 bytes of the value fill the buffer from the end in big-endian order. Byte 0 stays
    // zero, so BigInteger reads the result as positive: -1 gives "18446744073709551615".
    for (int i = 0; i < 8; i++) {
      buffer[buffer.length - i - 1] = (byte)v;
      v >>= 8;
    }

    return new BigInteger(buffer).toString();
  }

  private static final ThreadLocal BYTE_BUFFER = new ThreadLocal() {
    @Override
    protected Object initialValue() {
      // one more byte for sign bit
      return new byte[Long.SIZE / Byte.SIZE + 1];
    }

    // The buffer is reused per thread and zeroed on every get, so the spare leading byte is always
    // 0 and the value is never read as negative.
    @Override
    public Object get() {
      byte[] result = (byte[])super.get();
      Arrays.fill(result, (byte) 0);
      return result;
    }
  };

  /**
   * Converts string to utf-8 byte array without checked errors.
   */
  public static byte[] toUtf8Bytes(String x) {
    Preconditions.checkNotNull(x);
    try {
      return x.getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      // utf-8 is always supported.
      throw new RuntimeException(e);
    }
  }

  /**
   * @param x maybe null
   */
  public static String nullToEmpty(String x) {
    return nullToDefault(x, "");
  }

  /**
   * @param x maybe null
   */
  public static String nullToDefault(String x, String def) {
    // def must not be null, so the result is never null.
    Preconditions.checkNotNull(def);
    return x != null? x : def;
  }

  /**
   * Returns a string built from elements of the given array and followed with trailing '\n'.
   */
  public static String joinLines(String[] elements) {
    Preconditions.checkNotNull(elements);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < elements.length; i++) {
      sb.append(elements[i]);
      sb.append('\n');
    }
    return sb.toString();
  }
}
