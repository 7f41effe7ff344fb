/*
 * Helpers for okio buffers: a shared UTF-8 table of lowercase hex digits and a line reader that
 * strips the line terminator.
 */
package bytes;

import java.io.EOFException;

import okio.Buffer;
import okio._JvmPlatformKt;

public final class LineReader {
   private static final byte[] HEX_BYTES = _JvmPlatformKt.asUtf8ToByteArray("0123456789abcdef");

   public static final byte[] getHexBytes() {
      return HEX_BYTES;
   }

   /**
    * newline is the line feed's index. For "ab\r\n" it is 3, so "ab" is returned and both
    * terminator bytes are skipped.
    */
   public static final String readLine(Buffer buffer, long newline) throws EOFException {
      String result;
      // a CR right before the line feed is consumed together with it
      if (newline > 0L && buffer.getByte(newline - 1L) == 13) {
         result = buffer.readUtf8(newline - 1L);
         buffer.skip(2L);
      } else {
         result = buffer.readUtf8(newline);
         buffer.skip(1L);
      }

      return result;
   }
}
