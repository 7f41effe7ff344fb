package app.media.flac;

import java.io.IOException;

import p1.e_2;
import p1.r_2;
import p1.w_2;
import p1.z_2;

/**
 * Seeks by searching the input for the frames around the target sample.
 */
final class FlacSeekTableSeekMap extends e_2 {

  /**
   * A frame header needs at least 6 bytes, so the search never reads fewer than this even when
   * streamInfo.c is smaller.
   */
  private static final int MIN_FRAME_HEADER_SIZE = 6;

  public FlacSeekTableSeekMap(z_2 streamInfo, int minFrameSize, long firstFrameOffset, long inputLength) {
    super(
        streamInfo::i,
        new FlacSeekTableSearcher(streamInfo, minFrameSize),
        streamInfo.f(),
        0,
        streamInfo.j,
        firstFrameOffset,
        inputLength,
        streamInfo.d(),
        Math.max(MIN_FRAME_HEADER_SIZE, streamInfo.c));
  }

  private static final class FlacSeekTableSearcher implements e_2.f_2 {

    private final z_2 stream;
    private final int frameSize;
    private final w_2.a_2 frameHeader;

    private FlacSeekTableSearcher(z_2 stream, int frameSize) {
      this.stream = stream;
      this.frameSize = frameSize;
      frameHeader = new w_2.a_2();
    }

    private long findNextFrame(r_2 input) throws IOException {
      // Advance one byte at a time until a frame header validates, stopping short of the last 6
      // bytes where no full header can fit.
      while (input.e() < input.a() - MIN_FRAME_HEADER_SIZE
          && !w_2.h(input, stream, frameSize, frameHeader)) {
        input.f(1);
      }
      // Near the end, consume the remaining bytes and return stream.j in place of a frame's sample
      // number.
      if (input.e() >= input.a() - MIN_FRAME_HEADER_SIZE) {
        input.f((int) (input.a() - input.e()));
        return stream.j;
      }
      return frameHeader.a; // the first sample number of the frame.
    }

    @Override
    public e_2.e_3 a(r_2 input, long targetSampleNumber) throws IOException {
      long previousFrameOffset = input.getPosition();
      long nextFrameSampleNumber = findNextFrame(input);
      long nextFrameOffset = input.e();
      // Skip past the header just found so the second search cannot match the same frame again.
      input.f(Math.max(MIN_FRAME_HEADER_SIZE, stream.c));
      long nextNextFrameSampleNumber = findNextFrame(input);
      long nextNextFrameOffset = input.e();

      // Target within [next, nextNext) resolves to the next frame's offset; target at or past
      // nextNext uses the second frame; otherwise the target lies before, so the starting position
      // is used.
      if (nextFrameSampleNumber <= targetSampleNumber && nextNextFrameSampleNumber > targetSampleNumber) {
        return e_2.e_3.e(nextFrameOffset);
      } else if (nextNextFrameSampleNumber <= targetSampleNumber) {
        return e_2.e_3.f(nextNextFrameSampleNumber, nextNextFrameOffset);
      }
      return e_2.e_3.d(nextFrameSampleNumber, previousFrameOffset);
    }
  }

}
