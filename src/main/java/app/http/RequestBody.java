package app.http;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Lightweight representation of an HTTP request body.
 */
public abstract class RequestBody {
    public static final Companion Companion = new Companion(null);

    /**
     * Content type for this request, or `null` if this request has no content type.
     */
    public abstract MediaType contentType();

    /**
     * The number of bytes in this request body.
     */
    public abstract long contentLength();

    /**
     * Writes the content of this request to `sink`.
     */
    public abstract void writeTo(BufferedSink sink) throws IOException;

    public boolean isOneShot() {
        return false;
    }

    public boolean isDuplex() {
        return false;
    }

    public static final class Companion {
        // Bit 1 of mask defaults the content type, bit 2 the offset, bit 4 the byte count.
        public static RequestBody createWithDefaults(Companion companion, byte[] bytes, MediaType mediaType, int offset,
                int byteCount, int mask, Object unused) {
            return companion.create(bytes, (mask & 1) != 0 ? null : mediaType, (mask & 2) != 0 ? 0 : offset,
                    (mask & 4) != 0 ? bytes.length : byteCount);
        }

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Returns a new request body that transmits this string. If {@code contentType}
         * lacks a
         * charset, this will use UTF-8.
         */
        public final RequestBody create(String toRequestBody, MediaType cType) {
            // Example: "héllo" with no charset encodes to 6 bytes of UTF-8, because é takes two
            // bytes.
            Charset bytes = Charsets.UTF_8;
            if (cType != null) {
                Charset charset = cType.charset(null);
                // A type without a charset gets "; charset=utf-8" appended, so the declared type
                // matches the encoded bytes.
                if (charset == null) {
                    cType = MediaType.Companion.parse(cType + "; charset=utf-8");
                } else {
                    bytes = charset;
                }
            }
            byte[] encoded = toRequestBody.getBytes(bytes);
            int length = encoded.length;
            return create(encoded, cType, 0, length);
        }

        public final RequestBody create(byte[] bytes, MediaType cType, int offset, int byteCount) {
            Util.checkOffsetAndCount(bytes.length, offset, byteCount);
            // The constructor takes type, count, array, then offset. This order differs from
            // create's parameter order.
            return new BytesRequestBody(cType, byteCount, bytes, offset);
        }
    }
}
