/*
 * Percent-encodes and decodes URL pieces. encode() tests each character against the rules for a
 * UrlPart and, if any needs escaping, walks the UTF-8 bytes one sequence at a time, writing %XX
 * where needed. decode() turns each run of %XX escapes, sized by its UTF-8 lead byte, back into
 * text. Strings with nothing to escape, or with no '%', come back unchanged.
 */
package com.norvilor.codec;

import com.norvilor.codec.exception.DecodeException;
import com.norvilor.codec.exception.InvalidHexException;

import java.nio.charset.StandardCharsets;

final class PercentCodec {
  /**
   * Counting matched masks gives the UTF-8 sequence length of a byte: 0x41 and continuation 0xA9
   * give 1, 0xC3 gives 2, 0xE2 gives 3, 0xF0 gives 4.
   */
  private static final short[] utf8Masks = new short[]{0, 192, 224, 240};
  private static final char[] unreservedMarks = new char[]{'-', '_', '.', '~'};
  private static final char[] hostPathAllowed = new char[]{'!', '$', '&', '\'', '(', ')', '*', '+', ',', ';', '=', ':', '[', ']'};

  /**
   * Letters and digits never need escaping. HOST and PATH escape '%' and keep hostPathAllowed, and
   * every part keeps '-', '_', '.' and '~'. Listed reserved characters are escaped in PATH only
   * for '?', never in FRAGMENT, in CREDENTIALS only for '@', '/', '?' and ':', and always in any
   * other part, HOST included. Anything else is escaped.
   */
  private static boolean needsEscape(char ch, UrlPart part) {
    if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z') || ('0' <= ch && ch <= '9')) {
      return false;
    } else {
      if (part == UrlPart.HOST || part == UrlPart.PATH) {
        if (ch == '%') {
          return true;
        }

        for (char allowed : hostPathAllowed) {
          if (allowed == ch) {
            return false;
          }
        }
      }

      for (char c : unreservedMarks) {
        if (c == ch) {
          return false;
        }
      }

      char[] reserved = new char[]{'$', '&', '+', ',', '/', ':', ';', '=', '?', '@'};

      for (int n = 0; n < 10; ++n) {
        char c = reserved[n];
        if (c == ch) {
          switch (part) {
            case PATH:
              return ch == '?';
            case FRAGMENT:
              return false;
            case CREDENTIALS:
              return ch == '@' || ch == '/' || ch == '?' || ch == ':';
            default:
              return true;
          }
        }
      }

      return true;
    }
  }

  private static boolean needsEscape(String fragment, UrlPart part) {
    for (char c : fragment.toCharArray()) {
      if (needsEscape(c, part)) {
        return true;
      }
    }

    return false;
  }

  private static boolean containsPercent(String text) {
    return text.indexOf(37) >= 0;
  }

  public static String encode(String fragment, UrlPart part) {
    if (!needsEscape(fragment, part)) {
      return fragment;
    } else {
      byte[] bytes = fragment.getBytes(StandardCharsets.UTF_8);
      String result = "";
      int len = bytes.length;

      for (int i = 0; i < len; ) {
        int maskMatched = 0;

        for (short m : utf8Masks) {
          if ((bytes[i] & m) != m) {
            break;
          }

          ++maskMatched;
        }

        for (int j = 0; j < maskMatched; ++j) {
          // A byte of 0x80 or more becomes a char from 0xFF80 up, which no rule keeps, so every
          // non-ASCII byte is escaped, e.g. "é" as %C3%A9; space gives %20.
          char b = (char) bytes[i];
          if (needsEscape(b, part)) {
            result = result + "%" + "0123456789ABCDEF".charAt((bytes[i] & 255) >> 4)
                    + "0123456789ABCDEF".charAt(bytes[i] & 255 & 15);
          } else {
            result = result + b;
          }

          ++i;
        }
      }

      return result;
    }
  }

  public static String decode(String source) throws DecodeException {
    if (!containsPercent(source)) {
      return source;
    } else {
      char[] fragment = source.toCharArray();
      int len = source.length();
      String decoded = "";

      for (int i = 0; i < fragment.length; ) {
        char c = fragment[i];
        if (c != 37) {
          decoded = decoded + c;
          ++i;
        } else {
          // An escape needs two characters after '%': "%4" at the end throws DecodeException, as
          // does a non-hex digit.
          if (i + 2 >= len) {
            throw new DecodeException("invalid escape sequence");
          }

          byte b;
          try {
            b = parseHexByte(source.substring(i + 1, i + 3).toCharArray());
          } catch (InvalidHexException e) {
            throw new DecodeException(e.getMessage());
          }

          int maskMatched = 0;

          for (short m : utf8Masks) {
            if ((b & m) != m) {
              break;
            }

            ++maskMatched;
          }

          byte[] sequence = new byte[maskMatched];

          // Starts again at the lead escape, so k = 0 re-reads it: "%C3%A9" reads C3 and A9 and
          // moves i by 6, while "%C3x" keeps only C3.
          for (int k = 0; k < maskMatched; ++k) {
            if (i >= len || source.charAt(i) != 37) {
              byte[] truncated = new byte[k];

              for (int n = 0; n < k; ++n) {
                truncated[n] = sequence[n];
              }

              sequence = truncated;
              break;
            }

            if (i + 3 <= len) {
              try {
                sequence[k] = parseHexByte(source.substring(i + 1, i + 3).toCharArray());
              } catch (InvalidHexException e) {
                throw new DecodeException(e.getMessage());
              }

              i += 3;
            } else {
              // An escape cut short by the end of input stands for the whole sequence as the bytes
              // of U+FFFD.
              sequence = "\ufffd".getBytes();
              break;
            }
          }

          decoded = decoded + new String(sequence);
        }
      }

      return decoded;
    }
  }

  /**
   * Reads digits from last to first, weighting each by a power of 16: "A9" gives 9 + 10·16 = 169,
   * cast to byte -87.
   */
  private static byte parseHexByte(char[] hexChars) throws InvalidHexException {
    int result = 0;

    for (int i = 0; i < hexChars.length; ++i) {
      char current = hexChars[hexChars.length - i - 1];
      int value = -1;
      if ('0' <= current && current <= '9') {
        value = current - 48;
      } else if ('a' <= current && current <= 'f') {
        value = current - 97;
        value += 10;
      } else if ('A' <= current && current <= 'F') {
        value = current - 65;
        value += 10;
      }

      if (value < 0 || value >= 16) {
        throw new InvalidHexException("not a valid hex char: " + current);
      }

      result += value * power(16, i);
    }

    return (byte) result;
  }

  /**
   * Multiplies base by itself exponent times; an exponent of 0 or below gives 1.
   */
  private static int power(int base, int exponent) {
    int result = 1;

    int i;
    for (i = exponent; i > 0; --i) {
      result *= base;
    }

    return result;
  }
}
