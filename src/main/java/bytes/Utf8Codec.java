/*
 * Measures UTF-8 byte arrays in UTF-16 units and parses single hex digits for okio buffer code.
 * utf16Size and hexValue delegate to private workers. writeSegment writes a slice of a
 * ByteString's bytes into a Buffer, and getHexDigits exposes the shared lowercase digit table.
 */
package bytes;

import okio.Buffer;
import okio.ByteString;

public final class Utf8Codec {
   /**
    * Indexed by nibble value, so HEX_DIGITS[11] is 'b'. Every caller of getHexDigits gets this
    * same array.
    */
   private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

   public static final int utf16Size(byte[] bytes, int offset) {
      return computeUtf16Size(bytes, offset);
   }

   public static final int hexValue(char c) {
      return parseHexValue(c);
   }

   // Returns the UTF-16 char index of the code point at the given index,
   // or -1 if the bytes are malformed or contain control characters.
   private static final int computeUtf16Size(byte[] bytes, int offset) {
      // index walks bytes, count counts decoded code points and size sums UTF-16 units. Example:
      // for the bytes of "aé", offset 1 returns 1 and offset 9 returns the full size 2.
      int length = bytes.length;
      int index = 0;
      int size = 0;
      int count = 0;
      while (index < length) {
         byte b0 = bytes[index];
         // ASCII bytes are non-negative as Java bytes. This branch and the inner loop take a whole
         // run of them, checking count against offset before each one.
         if (b0 >= 0) {
            int nextCount = count + 1;
            if (count == offset) {
               return size;
            }
            // Line feed and carriage return pass; other values 0–31, and 127, end the scan with
            // -1.
            if (b0 != 10 && b0 != 13 && ((b0 >= 0 && b0 <= 31) || (127 <= b0 && b0 <= 159)) || b0 == 65533) {
               return -1;
            }
            size += b0 < 65536 ? 1 : 2;
            index++;
            while (true) {
               count = nextCount;
               if (index >= length) {
                  break;
               }
               byte b1 = bytes[index];
               if (b1 < 0) {
                  break;
               }
               index++;
               nextCount = count + 1;
               if (count == offset) {
                  return size;
               }
               if (b1 != 10 && b1 != 13 && ((b1 >= 0 && b1 <= 31) || (127 <= b1 && b1 <= 159)) || b1 == 65533) {
                  return -1;
               }
               size += b1 < 65536 ? 1 : 2;
            }
            continue;
         }

         int nextCount;
         // Java sign-extends bytes, so a lead byte 110xxxxx shifted right by 5 gives -2. The later
         // branches test 1110xxxx with >>4 and 11110xxx with >>3 the same way.
         if (b0 >> 5 == -2) {
            int end = index + 1;
            // A truncated sequence, a byte that is not 10xxxxxx, or an overlong form yields -1.
            // The exception is when offset points exactly at it; then the size before it is
            // returned.
            if (length <= end) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            byte b1 = bytes[end];
            if ((b1 & 0xc0) != 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            // The XOR removes the sign-extension and marker bits. Example: for C3 A9, b1 ^ 0xf80 =
            // 0xFFFFF029, and XOR with b0 << 6 = 0xFFFFF0C0 gives 0xE9, which is 233.
            int codePoint = b1 ^ 0xf80 ^ b0 << 6;
            if (codePoint < 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            nextCount = count + 1;
            if (count == offset) {
               return size;
            }
            // In the decoded form, 127–159 also catches two-byte controls, and 65533, the
            // replacement character U+FFFD, is rejected.
            if (codePoint != 10 && codePoint != 13 && ((codePoint >= 0 && codePoint <= 31) || (127 <= codePoint && codePoint <= 159)) || codePoint == 65533) {
               return -1;
            }
            size += codePoint < 65536 ? 1 : 2;
            index += 2;
         } else if (b0 >> 4 == -2) {
            int end = index + 2;
            if (length <= end) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            byte b1 = bytes[index + 1];
            if ((b1 & 0xc0) != 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            byte b2 = bytes[end];
            if ((b2 & 0xc0) != 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            int codePoint = b2 ^ 0xfffe1f80 ^ b1 << 6 ^ b0 << 12;
            // Three-byte forms must encode at least 2048 and must stay outside the surrogate range
            // 55296–57343.
            if (codePoint < 2048) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            if (55296 <= codePoint && codePoint <= 57343) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            nextCount = count + 1;
            if (count == offset) {
               return size;
            }
            if (codePoint != 10 && codePoint != 13 && ((codePoint >= 0 && codePoint <= 31) || (127 <= codePoint && codePoint <= 159)) || codePoint == 65533) {
               return -1;
            }
            size += codePoint < 65536 ? 1 : 2;
            index += 3;
         } else {
            if (b0 >> 3 != -2) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            int end = index + 3;
            if (length <= end) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            byte b1 = bytes[index + 1];
            if ((b1 & 0xc0) != 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            byte b2 = bytes[index + 2];
            if ((b2 & 0xc0) != 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            byte b3 = bytes[end];
            if ((b3 & 0xc0) != 128) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            int codePoint = b3 ^ 0x381f80 ^ b2 << 6 ^ b1 << 12 ^ b0 << 18;
            // Four-byte forms must lie between 65536 and 1114111 and outside the surrogate range.
            // Each accepted one adds 2 UTF-16 units, a surrogate pair.
            if (codePoint > 1114111) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            if (55296 <= codePoint && codePoint <= 57343) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            if (codePoint < 65536) {
               if (count == offset) {
                  return size;
               }
               return -1;
            }
            nextCount = count + 1;
            if (count == offset) {
               return size;
            }
            if (codePoint != 10 && codePoint != 13 && ((codePoint >= 0 && codePoint <= 31) || (127 <= codePoint && codePoint <= 159)) || codePoint == 65533) {
               return -1;
            }
            size += codePoint < 65536 ? 1 : 2;
            index += 4;
         }
         count = nextCount;
      }

      // Reached when offset is negative or at least the number of code points; it is the UTF-16
      // length of the whole array.
      return size;
   }

   public static final void writeSegment(ByteString byteString, Buffer buffer, int offset, int byteCount) {
      buffer.write(byteString.getData$okio(), offset, byteCount);
   }

   /**
    * Example: 'C' fails the digit and lower-case tests, so base becomes 65 and the result is 67 -
    * 65 + 10 = 12. '7' gives 55 - 48 = 7.
    */
   private static final int parseHexValue(char c) {
      int value;
      if ('0' <= c && c <= '9') {
         value = c - 48;
      } else {
         int base = 97;
         if (!('a' <= c && c <= 'f')) {
            base = 65;
            if (!('A' <= c && c <= 'F')) {
               throw new IllegalArgumentException("Unexpected hex digit: " + c);
            }
         }
         value = c - base + 10;
      }

      return value;
   }

   public static final char[] getHexDigits() {
      return HEX_DIGITS;
   }
}
