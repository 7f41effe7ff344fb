/*
 * Subtitle over two parallel arrays: each time in cueTimesUs starts the cue at the same index in
 * cues, and that cue lasts until the next time. The lookups are binary searches, so cueTimesUs
 * must be sorted ascending.
 */
package app.subtitle;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.Subtitle;

import java.util.Collections;
import java.util.List;

final class CueList implements Subtitle {
    private final Cue[] cues;
    private final long[] cueTimesUs;
    public CueList(Cue[] cues, long[] cueTimesUs) {
        this.cues = cues;
        this.cueTimesUs = cueTimesUs;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Finds the first time strictly after timeUs. With times {0, 2000000, 5000000}, timeUs
        // 2000000 gives index 2, and any timeUs at or past 5000000 gives 3, which is returned as
        // -1.
        int index = Util.binarySearchCeil(cueTimesUs, timeUs, false, false);
        return index < cueTimesUs.length ? index : -1;
    }

    @Override
    public long getEventTime(int eventTimeIndex) {
        // The index must lie in [0, getEventTimeCount()).
        Assertions.checkArgument(eventTimeIndex >= 0);
        Assertions.checkArgument(eventTimeIndex < cueTimesUs.length);
        return cueTimesUs[eventTimeIndex];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        // Finds the last time at or before timeUs. With the same times, timeUs 3000000 gives index
        // 1, and a timeUs below 0 gives -1, so no cue is shown.
        int index = Util.binarySearchFloor(cueTimesUs, timeUs, true, false);

        // A slot holding Cue.EMPTY yields an empty list rather than a cue.
        if (index != -1 && cues[index] != Cue.EMPTY) {
            return Collections.singletonList(cues[index]);
        }

        return Collections.emptyList();
    }

    @Override
    public int getEventTimeCount() {
        return cueTimesUs.length;
    }
}
