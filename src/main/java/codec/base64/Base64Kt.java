/*
 * Base64-encodes a byte array with a caller-supplied 64-entry alphabet; the two tables below are
 * the standard and URL-safe alphabets as UTF-8 bytes. encode packs each 3-byte group into four
 * 6-bit table indices and pads the final partial group with '=', and encode$default supplies the
 * standard table when mask bit 0 is set.
 */
package codec.base64;

import kotlin.jvm.internal.Intrinsics;

import okio.ByteString;

public final class Base64Kt {
    private static final byte[] STANDARD_TABLE = ByteString.Companion.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").getData$okio();
    private static final byte[] URL_SAFE_TABLE = ByteString.Companion.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").getData$okio();

    public static final String encode(byte[] $this$encode, byte[] map) {
        Intrinsics.checkNotNullParameter($this$encode, "<this>");
        Intrinsics.checkNotNullParameter(map, "map");
        byte[] $this$map$iv = $this$encode;
        // Each started 3-byte group yields 4 output bytes; for example, 5 input bytes give (5 + 2)
        // / 3 = 2 groups, or 8 bytes.
        byte[] dst = new byte[(($this$map$iv.length + 2) / 3) * 4];
        // Number of bytes that form whole groups: for 5 bytes, 5 - 5 % 3 = 3.
        int remainder = $this$map$iv.length - ($this$map$iv.length % 3);
        int i = 0;
        int j = 0;
        while (i < remainder) {
            byte byte1 = $this$map$iv[i];
            i++;
            byte byte2 = $this$map$iv[i];
            i++;
            byte byte3 = $this$map$iv[i];
            i++;
            int ordinal = j;
            int j2 = ordinal + 1;
            // Masking with 255 turns a signed byte into 0..255 before shifting. For example, "Man"
            // (77, 97, 110) splits into indices 19, 22, 5 and 46, which gives "TWFu".
            dst[ordinal] = map[(byte1 & 255) >> 2];
            int ordinal2 = j2;
            int j3 = ordinal2 + 1;
            dst[ordinal2] = map[((byte1 & 3) << 4) | ((byte2 & 255) >> 4)];
            int ordinal3 = j3;
            int j4 = ordinal3 + 1;
            dst[ordinal3] = map[((byte2 & 15) << 2) | ((byte3 & 255) >> 6)];
            j = j4 + 1;
            dst[j4] = map[byte3 & 63];
        }
        // One leftover byte gives two characters plus "==" (61 is ASCII '='), so a single byte 77
        // becomes "TQ=="; two leftover bytes give three characters plus "=".
        switch ($this$map$iv.length - remainder) {
            case 1:
                byte byte12 = $this$map$iv[i];
                int ordinal4 = j;
                int j5 = ordinal4 + 1;
                dst[ordinal4] = map[(byte12 & 255) >> 2];
                int ordinal5 = j5;
                int j6 = ordinal5 + 1;
                dst[ordinal5] = map[(byte12 & 3) << 4];
                dst[j6] = dst[j6 + 1] = 61;
                break;
            case 2:
                byte byte13 = $this$map$iv[i];
                byte byte22 = $this$map$iv[i + 1];
                int ordinal6 = j;
                int j7 = ordinal6 + 1;
                dst[ordinal6] = map[(byte13 & 255) >> 2];
                int ordinal7 = j7;
                int j8 = ordinal7 + 1;
                dst[ordinal7] = map[((byte13 & 3) << 4) | ((byte22 & 255) >> 4)];
                dst[j8] = map[(byte22 & 15) << 2];
                dst[j8 + 1] = 61;
                break;
        }
        // Every output byte is ASCII, so UTF-8 decoding yields one character per byte.
        return StringBytesKt.toUtf8String(dst);
    }

    public static String encode$default(byte[] $this$encode, byte[] map, int i, Object obj) {
        if ((i & 1) != 0) {
            map = STANDARD_TABLE;
        }
        return encode($this$encode, map);
    }
}
