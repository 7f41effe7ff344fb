package bytes;

import codec.base64.b0_2;
import codec.base64.b_2;

public final class LineReader {
   private static final byte[] HEX_BYTES = b0_2.a("0123456789abcdef");

   /**
    * Returns the shared array itself, so writes to it change it for every caller.
    */
   public static final byte[] getHexBytes() {
      return HEX_BYTES;
   }

   public static final String readLine(b_2 buffer, long newline) {
      String result;
      // a CR right before the line feed is consumed together with it
      if (newline > 0L && buffer.H(newline - 1L) == 13) {
         result = buffer.l0(newline - 1L);
         buffer.skip(2L);
      } else {
         result = buffer.l0(newline);
         buffer.skip(1L);
      }

      return result;
   }
}
