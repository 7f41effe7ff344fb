/*
 * Declares listener callbacks for video decoder and rendering events, each a no-op by default, so
 * implementers override only what they need. EventDispatcher turns each dispatch call into a
 * Runnable posted to a Handler, so the listener runs later on that handler's thread rather than
 * the caller's. When built without a listener it keeps no handler, and its dispatch methods then
 * post nothing. Arguments are captured at dispatch time, so mutable objects such as
 * DecoderCounters are read in whatever state they have when the post runs.
 */
package app.events;

import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AnalyticsListener {
    default void onDecoderName(String decoderName) {}

    default void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                                      long initializationDurationMs) {}

    default void onFormatChanged(VideoSize format) {}

    /**
     * Still called by EventDispatcher, just before onInputFormatChanged, so listeners overriding
     * either method receive input format changes.
     */
    @Deprecated
    default void onMediaFormatChanged(Format mediaFormat) {}

    default void onFramesDropped(int droppedFrames, long elapsedMs) {}

    default void onInputFormatChanged(Format format, DecoderReuseEvaluation reuseEvaluation) {}

    default void onRenderedFirstFrame(Object output, long renderTimeMs) {}

    default void onDecoderEnabled(DecoderCounters decoderCounters) {}

    default void onDecoderDisabled(DecoderCounters decoderCounters) {}

    default void onError(Exception e) {}

    default void onDroppedFramesReport(long droppedFrames, int eventTimeMs) {}

    final class EventDispatcher {
        private final Handler handler;
        private final AnalyticsListener listener;

        /**
         * A non-null listener needs a non-null handler, or checkNotNull throws. A null listener
         * leaves the handler null whatever was passed, which disables every post.
         */
        public EventDispatcher(Handler handler, AnalyticsListener listener) {
            if (listener != null) {
                this.handler = Assertions.checkNotNull(handler);
            } else {
                this.handler = null;
            }

            this.listener = listener;
        }

        /**
         * The timestamp is taken on the calling thread before posting, so renderTimeMs reflects
         * when the frame was reported, not when the handler got to run the callback.
         */
        public void dispatchRenderedFirstFrame(Object output) {
            if (handler != null) {
                long timeMs = SystemClock.elapsedRealtime();
                handler.post(() -> invokeRenderedFirstFrame(output, timeMs));
            }
        }

        /**
         * Arguments pass through in order: l becomes droppedFrames and i becomes eventTimeMs.
         */
        public void dispatchDroppedFramesReport(long l, int i) {
            if (handler != null) {
                handler.post(() -> invokeDroppedFramesReport(l, i));
            }
        }

        public void dispatchError(Exception e) {
            if (handler != null) {
                handler.post(() -> invokeError(e));
            }
        }

        public void dispatchFormatChanged(VideoSize format) {
            if (handler != null) {
                handler.post(() -> invokeFormatChanged(format));
            }
        }

        public void dispatchDecoderInitialized(String decoderName, long initializedTimestampMs,
                                               long initializationDurationMs) {
            if (handler != null) {
                handler.post(() -> invokeDecoderInitialized(decoderName,
                        initializedTimestampMs, initializationDurationMs));
            }
        }

        public void dispatchDecoderName(String decoderName) {
            if (handler != null) {
                handler.post(() -> invokeDecoderName(decoderName));
            }
        }

        public void dispatchDecoderEnabled(DecoderCounters decoderCounters) {
            // ensureUpdated() runs on the calling thread even with no listener, and runs again on the handler
            // thread before the listener gets the counters.
            decoderCounters.ensureUpdated();
            if (handler != null) {
                handler.post(() -> invokeDecoderEnabled(decoderCounters));
            }
        }

        /**
         * i is the dropped frame count and l the elapsed milliseconds, matching the parameter
         * order of onFramesDropped.
         */
        public void dispatchFramesDropped(int i, long l) {
            if (handler != null) {
                handler.post(() -> invokeFramesDropped(i, l));
            }
        }

        public void dispatchDecoderDisabled(DecoderCounters decoderCounters) {
            if (handler != null) {
                handler.post(() -> invokeDecoderDisabled(decoderCounters));
            }
        }

        public void dispatchInputFormatChanged(Format mediaFormat, DecoderReuseEvaluation decoderReuseEvaluation) {
            if (handler != null) {
                handler.post(() -> invokeInputFormatChanged(mediaFormat, decoderReuseEvaluation));
            }
        }

        /**
         * castNonNull only narrows the type. listener is non-null here because invoke methods run
         * only from posts. Posts happen only when the constructor set a handler, and it does that
         * only for a non-null listener.
         */
        private void invokeRenderedFirstFrame(Object output, long renderTimeMs) {
            Util.castNonNull(listener).onRenderedFirstFrame(output, renderTimeMs);
        }

        private void invokeDroppedFramesReport(long l, int i) {
            Util.castNonNull(listener).onDroppedFramesReport(l, i);
        }

        private void invokeError(Exception e) {
            Util.castNonNull(listener).onError(e);
        }

        private void invokeFormatChanged(VideoSize format) {
            Util.castNonNull(listener).onFormatChanged(format);
        }

        private void invokeDecoderInitialized(String decoderName, long initializedTimestampMs,
                                              long initializationDurationMs) {
            Util.castNonNull(listener)
                    .onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        private void invokeDecoderName(String decoderName) {
            Util.castNonNull(listener).onDecoderName(decoderName);
        }

        private void invokeDecoderEnabled(DecoderCounters decoderCounters) {
            // The second ensureUpdated call, on the handler thread, pairs with the first so
            // counter values written on the dispatching thread are seen by the listener.
            decoderCounters.ensureUpdated();
            Util.castNonNull(listener).onDecoderEnabled(decoderCounters);
        }

        private void invokeFramesDropped(int i, long l) {
            Util.castNonNull(listener).onFramesDropped(i, l);
        }

        private void invokeDecoderDisabled(DecoderCounters decoderCounters) {
            Util.castNonNull(listener).onDecoderDisabled(decoderCounters);
        }

        /**
         * The deprecated callback fires first with the same format, then the current one with the
         * reuse evaluation.
         */
        private void invokeInputFormatChanged(Format mediaFormat, DecoderReuseEvaluation decoderReuseEvaluation) {
            Util.castNonNull(listener).onMediaFormatChanged(mediaFormat);
            Util.castNonNull(listener).onInputFormatChanged(mediaFormat, decoderReuseEvaluation);
        }
    }
}
