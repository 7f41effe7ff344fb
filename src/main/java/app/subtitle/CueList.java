package app.subtitle;

import i2.c_2;

import java.util.Collections;
import java.util.List;

import v0.b_2;

import w0.a_2;
import w0.h0_2;

/**
 * cues[i] belongs to cueTimesUs[i]. Both arrays must have the same length.
 */
final class CueList implements c_2 {
    private final b_2[] cues;
    private final long[] cueTimesUs;
    public CueList(b_2[] cues, long[] cueTimesUs) {
        this.cues = cues;
        this.cueTimesUs = cueTimesUs;
    }

    @Override
    public int a(long timeUs) {
        int index = h0_2.e(cueTimesUs, timeUs, false, false);
        // An index past the last time means no later event, reported as -1.
        return index < cueTimesUs.length ? index : -1;
    }

    @Override
    public long b(int eventTimeIndex) {
        // The index must lie in [0, d()).
        a_2.a(eventTimeIndex >= 0);
        a_2.a(eventTimeIndex < cueTimesUs.length);
        return cueTimesUs[eventTimeIndex];
    }

    @Override
    public List<b_2> c(long timeUs) {
        int index = h0_2.i(cueTimesUs, timeUs, true, false);

        // A slot holding b_2.w yields an empty list rather than a cue.
        if (index != -1 && cues[index] != b_2.w) {
            return Collections.singletonList(cues[index]);
        }

        return Collections.emptyList();
    }

    @Override
    public int d() {
        return cueTimesUs.length;
    }
}
