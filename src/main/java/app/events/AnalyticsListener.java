package app.events;

import android.os.Handler;
import android.os.SystemClock;

import t0.q1_2;
import t0.v_2;

import w0.a_2;
import w0.h0_2;

import z0.f_2;
import z0.g_2;

/**
 * Every callback is a default no-op, so implementers override only the events they need.
 */
public interface AnalyticsListener {
    default void onDecoderName(String decoderName) {}

    default void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                                      long initializationDurationMs) {}

    default void onFormatChanged(q1_2 format) {}

    /**
     * Still called by EventDispatcher just before onInputFormatChanged, so listeners on either
     * callback see each input format change.
     */
    @Deprecated
    default void onMediaFormatChanged(v_2 mediaFormat) {}

    default void onFramesDropped(int droppedFrames, long elapsedMs) {}

    default void onInputFormatChanged(v_2 format, g_2 reuseEvaluation) {}

    default void onRenderedFirstFrame(Object output, long renderTimeMs) {}

    default void onDecoderEnabled(f_2 decoderCounters) {}

    default void onDecoderDisabled(f_2 decoderCounters) {}

    default void onError(Exception e) {}

    default void onDroppedFramesReport(long droppedFrames, int eventTimeMs) {}

    /**
     * Each dispatch posts to the handler's thread and returns at once. Without a listener the
     * handler stays null and every dispatch does nothing.
     */
    final class EventDispatcher {
        private final Handler handler;
        private final AnalyticsListener listener;

        public EventDispatcher(Handler handler, AnalyticsListener listener) {
            // A handler is kept only when there is a listener to deliver to.
            if (listener != null) {
                this.handler = a_2.e(handler);
            } else {
                this.handler = null;
            }

            this.listener = listener;
        }

        public void dispatchRenderedFirstFrame(Object output) {
            if (handler != null) {
                // The time is taken on the calling thread before posting, so handler queue delay
                // is not counted in renderTimeMs.
                long timeMs = SystemClock.elapsedRealtime();
                handler.post(() -> invokeRenderedFirstFrame(output, timeMs));
            }
        }

        /**
         * Argument l reaches onDroppedFramesReport as droppedFrames, and i as eventTimeMs.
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

        public void dispatchFormatChanged(q1_2 format) {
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

        public void dispatchDecoderEnabled(f_2 decoderCounters) {
            // c() runs on the calling thread even with no listener, and runs again on the handler
            // thread before the listener gets the counters.
            decoderCounters.c();
            if (handler != null) {
                handler.post(() -> invokeDecoderEnabled(decoderCounters));
            }
        }

        /**
         * Argument i reaches onFramesDropped as droppedFrames, and l as elapsedMs.
         */
        public void dispatchFramesDropped(int i, long l) {
            if (handler != null) {
                handler.post(() -> invokeFramesDropped(i, l));
            }
        }

        public void dispatchDecoderDisabled(f_2 decoderCounters) {
            if (handler != null) {
                handler.post(() -> invokeDecoderDisabled(decoderCounters));
            }
        }

        public void dispatchInputFormatChanged(v_2 mediaFormat, g_2 decoderReuseEvaluation) {
            if (handler != null) {
                handler.post(() -> invokeInputFormatChanged(mediaFormat, decoderReuseEvaluation));
            }
        }

        private void invokeRenderedFirstFrame(Object output, long renderTimeMs) {
            // The invoke methods run only from posted runnables, which exist only when a listener
            // was given.
            h0_2.j(listener).onRenderedFirstFrame(output, renderTimeMs);
        }

        private void invokeDroppedFramesReport(long l, int i) {
            h0_2.j(listener).onDroppedFramesReport(l, i);
        }

        private void invokeError(Exception e) {
            h0_2.j(listener).onError(e);
        }

        private void invokeFormatChanged(q1_2 format) {
            h0_2.j(listener).onFormatChanged(format);
        }

        private void invokeDecoderInitialized(String decoderName, long initializedTimestampMs,
                                              long initializationDurationMs) {
            h0_2.j(listener)
                    .onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        private void invokeDecoderName(String decoderName) {
            h0_2.j(listener).onDecoderName(decoderName);
        }

        private void invokeDecoderEnabled(f_2 decoderCounters) {
            decoderCounters.c();
            h0_2.j(listener).onDecoderEnabled(decoderCounters);
        }

        private void invokeFramesDropped(int i, long l) {
            h0_2.j(listener).onFramesDropped(i, l);
        }

        private void invokeDecoderDisabled(f_2 decoderCounters) {
            h0_2.j(listener).onDecoderDisabled(decoderCounters);
        }

        private void invokeInputFormatChanged(v_2 mediaFormat, g_2 decoderReuseEvaluation) {
            // The deprecated callback goes first, then the newer one, with the same format.
            h0_2.j(listener).onMediaFormatChanged(mediaFormat);
            h0_2.j(listener).onInputFormatChanged(mediaFormat, decoderReuseEvaluation);
        }
    }
}
