/*
 * Request body over a slice of a byte array. It reports byteCount as its length and writes bytes
 * from offset through offset+byteCount-1 on every writeTo, so it can be written more than once.
 */
package app.http;

import java.io.IOException;

import okhttp3.MediaType;
import okio.BufferedSink;

public final class BytesRequestBody extends RequestBody {
    final MediaType contentType;
    final int byteCount;
    final byte[] bytes;
    final int offset;

    /**
     * Companion.create checks the bounds before calling this, and the array is stored by
     * reference, so later changes to it change what is sent.
     */
    BytesRequestBody(MediaType contentTypeVal, int byteCountVal, byte[] bytesVal, int offsetVal) {
        super();
        contentType = contentTypeVal;
        byteCount = byteCountVal;
        bytes = bytesVal;
        offset = offsetVal;
    }

    @Override
    public long contentLength() {
        return this.byteCount;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(this.bytes, this.offset, this.byteCount);
    }
}
