/*
 * Maps times to byte positions in data made of equal-sized blocks, each holding samplesPerFrame
 * samples, using the blockSize and frameRateHz of the given WavFormat. The frame count and
 * duration are fixed at construction, and each time is answered by arithmetic with no search.
 */
package app.media.seek;

import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

/**
 * Seek map for data made of blocks of a fixed size.
 */
final class ConstantBitrateSeekMap implements SeekMap {
  private final WavFormat streamInfo;
  private final int samplesPerFrame;
  private final long dataStartPosition;
  private final long totalFrameStart;
  private final long durationUs;

  public ConstantBitrateSeekMap(WavFormat streamInfo, int samplesPerFrame, long firstFramePosition, long inputLength) {
    this.streamInfo = streamInfo;
    this.samplesPerFrame = samplesPerFrame;
    dataStartPosition = firstFramePosition;
    // Frame count truncates, so a partial trailing frame is dropped; 1000 bytes with blockSize 300 gives
    // 3.
    totalFrameStart = (inputLength - firstFramePosition) / streamInfo.blockSize;
    durationUs = framesToUs(totalFrameStart);
  }

  /**
   * Util.scaleLargeTimestamp keeps frames times samples times one million from having to fit in a
   * long before the division by frameRateHz.
   */
  private long framesToUs(long framesNear) {
    return Util.scaleLargeTimestamp(framesNear * samplesPerFrame, 1000 * 1000L, streamInfo.frameRateHz);
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public SeekMap.SeekPoints getSeekPoints(long timeUs) {
    long frameIndex = timeUs * streamInfo.frameRateHz / (1000 * 1000L * samplesPerFrame);
    // Constraint seek points to the range of found frames.
    long seekFrame = Util.constrainValue(frameIndex, 0, totalFrameStart - 1);
    long position = dataStartPosition + seekFrame * streamInfo.blockSize;
    long timeAtPosition = framesToUs(seekFrame);
    SeekPoint seekPoint = new SeekPoint(timeAtPosition, position);
    // With frameRateHz 8000 and samplesPerFrame 160, each block spans 20000 us. A request for
    // 50000 us gives block 2 at 40000 us, which is earlier, so block 3 at 60000 us is offered as a
    // second point unless block 2 is the last.
    if (timeAtPosition < timeUs && seekFrame != totalFrameStart - 1) {
      position = dataStartPosition + (seekFrame + 1) * streamInfo.blockSize;
      timeAtPosition = framesToUs(seekFrame + 1);
      SeekPoint nextSeekPoint = new SeekPoint(timeAtPosition, position);
      return new SeekMap.SeekPoints(seekPoint, nextSeekPoint);
    } else {
      return new SeekMap.SeekPoints(seekPoint);
    }
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }
}
