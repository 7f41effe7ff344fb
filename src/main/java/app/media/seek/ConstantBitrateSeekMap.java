package app.media.seek;

import p1.k0_2;
import p1.l0_2;

import app.media.seek.c_2;

import w0.h0_2;

/**
 * Seek map for data made of blocks of a fixed size.
 */
final class ConstantBitrateSeekMap implements k0_2 {
  private final c_2 streamInfo;
  private final int samplesPerFrame;
  private final long dataStartPosition;
  private final long totalFrameStart;
  private final long durationUs;

  public ConstantBitrateSeekMap(c_2 streamInfo, int samplesPerFrame, long firstFramePosition, long inputLength) {
    this.streamInfo = streamInfo;
    this.samplesPerFrame = samplesPerFrame;
    dataStartPosition = firstFramePosition;
    // Frame count truncates, so a partial trailing frame is dropped; 1000 bytes with e 300 gives
    // 3.
    totalFrameStart = (inputLength - firstFramePosition) / streamInfo.e;
    durationUs = framesToUs(totalFrameStart);
  }

  private long framesToUs(long framesNear) {
    return h0_2.K0(framesNear * samplesPerFrame, 1000 * 1000L, streamInfo.c);
  }

  @Override
  public boolean d() {
    return true;
  }

  @Override
  public k0_2.a_2 h(long timeUs) {
    // Inverse of framesToUs, rounding down to the frame that starts at or before timeUs.
    long frameIndex = timeUs * streamInfo.c / (1000 * 1000L * samplesPerFrame);
    // Constraint seek points to the range of found frames.
    long seekFrame = h0_2.q(frameIndex, 0, totalFrameStart - 1);
    long position = dataStartPosition + seekFrame * streamInfo.e;
    long timeAtPosition = framesToUs(seekFrame);
    l0_2 seekPoint = new l0_2(timeAtPosition, position);
    // When the chosen frame starts before the target and is not the last, the following frame is
    // offered as well.
    if (timeAtPosition < timeUs && seekFrame != totalFrameStart - 1) {
      position = dataStartPosition + (seekFrame + 1) * streamInfo.e;
      timeAtPosition = framesToUs(seekFrame + 1);
      l0_2 nextSeekPoint = new l0_2(timeAtPosition, position);
      return new k0_2.a_2(seekPoint, nextSeekPoint);
    } else {
      return new k0_2.a_2(seekPoint);
    }
  }

  @Override
  public long i() {
    return durationUs;
  }
}
