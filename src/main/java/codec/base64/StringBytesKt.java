/*
 * Converts strings to and from byte arrays using UTF-8 in both directions; a null argument fails
 * Kotlin's parameter check before any conversion takes place.
 */
package codec.base64;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class StringBytesKt {
    public static final String toUtf8String(byte[] $this$toUtf8String) {
        Intrinsics.checkNotNullParameter($this$toUtf8String, "<this>");
        return new String($this$toUtf8String, Charsets.UTF_8);
    }

    public static final byte[] toUtf8Bytes(String $this$toUtf8Bytes) {
        Intrinsics.checkNotNullParameter($this$toUtf8Bytes, "<this>");
        byte[] bytes = $this$toUtf8Bytes.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }
}
