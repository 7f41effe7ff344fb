/*
 * Copies every character from a Reader to a Writer in fixed-size chunks and returns the count.
 * readText builds on this with a StringWriter to collect the whole stream as a String. Checked
 * IOExceptions pass through unchanged via sneakyThrow, and neither method closes the reader or the
 * writer.
 */
package io.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public final class ReaderKt {
    public static final long copyTo(Reader $this$copyTo, Writer out, int bufferSize) {
        try {
            Intrinsics.checkNotNullParameter($this$copyTo, "<this>");
            Intrinsics.checkNotNullParameter(out, "out");
            char[] cArr = new char[bufferSize];
            long j = 0;
            int it = $this$copyTo.read(cArr);
            // read returns -1 at end of stream; the running total is kept as a long so that
            // streams longer than the int range are still counted.
            while (it >= 0) {
                out.write(cArr, 0, it);
                j += (long) it;
                it = $this$copyTo.read(cArr);
            }
            return j;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mask bit 1 (value 2) replaces the buffer size with 8192; readText passes 2, so its 0 is
     * never used.
     */
    public static long copyTo$default(Reader reader, Writer writer, int i, int i2, Object obj) {
        if ((i2 & 2) != 0) {
            i = 8192;
        }
        return copyTo(reader, writer, i);
    }

    public static final String readText(Reader $this$readText) {
        Intrinsics.checkNotNullParameter($this$readText, "<this>");
        StringWriter buffer = new StringWriter();
        // Passing 0 together with mask 2 selects the 8192-character buffer.
        copyTo$default($this$readText, buffer, 0, 2, null);
        String stringWriter = buffer.toString();
        Intrinsics.checkNotNullExpressionValue(stringWriter, "buffer.toString()");
        return stringWriter;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable is rethrown as it is; the
        // declared return type lets callers write throw.
        throw (T) thrown;
    }
}
