/*
 * Seeks within a FLAC stream by binary search over byte offsets. The base BinarySearchSeeker picks
 * a probe position, and the nested searcher reports the first two frames found from there. The
 * base class then narrows the range until the target sample lies between those two frames. Target
 * times become sample numbers through streamInfo.getSampleNumber, and the range runs from sample 0
 * at the first frame offset to totalSamples at the input length.
 */
package app.media.flac;

import java.io.IOException;

import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.FlacFrameReader;
import androidx.media3.extractor.FlacStreamMetadata;

/**
 * Seeks by searching the input for the frames around the target sample.
 */
final class FlacSeekTableSeekMap extends BinarySearchSeeker {

  /**
   * A frame header needs at least 6 bytes, so the search never reads fewer than this even when
   * streamInfo.minFrameSize is smaller.
   */
  private static final int MIN_FRAME_HEADER_SIZE = 6;

  public FlacSeekTableSeekMap(FlacStreamMetadata streamInfo, int minFrameSize, long firstFrameOffset, long inputLength) {
    // The last argument is the smallest range the search narrows to, and it is never below 6
    // bytes.
    super(
        streamInfo::getSampleNumber,
        new FlacSeekTableSearcher(streamInfo, minFrameSize),
        streamInfo.getDurationUs(),
        0,
        streamInfo.totalSamples,
        firstFrameOffset,
        inputLength,
        streamInfo.getApproxBytesPerFrame(),
        Math.max(MIN_FRAME_HEADER_SIZE, streamInfo.minFrameSize));
  }

  private static final class FlacSeekTableSearcher implements BinarySearchSeeker.TimestampSeeker {

    private final FlacStreamMetadata stream;
    private final int frameSize;
    private final FlacFrameReader.SampleNumberHolder frameHeader;

    /**
     * frameSize is passed unchanged to checkFrameHeaderFromPeek; FlacExtractor supplies the value
     * it got from getFrameStartMarker.
     */
    private FlacSeekTableSearcher(FlacStreamMetadata stream, int frameSize) {
      this.stream = stream;
      this.frameSize = frameSize;
      frameHeader = new FlacFrameReader.SampleNumberHolder();
    }

    /**
     * Scans one byte at a time from the peek position for a valid header. On success the peek
     * position stays at that frame's start.
     */
    private long findNextFrame(ExtractorInput input) throws IOException {
      while (input.getPeekPosition() < input.getLength() - MIN_FRAME_HEADER_SIZE
          && !FlacFrameReader.checkFrameHeaderFromPeek(input, stream, frameSize, frameHeader)) {
        input.advancePeekPosition(1);
      }
      // Near the end, consume the remaining bytes and return stream.totalSamples in place of a frame's sample
      // number.
      if (input.getPeekPosition() >= input.getLength() - MIN_FRAME_HEADER_SIZE) {
        // This leaves the peek position at the input length, so the caller records the end of
        // input as the frame offset.
        input.advancePeekPosition((int) (input.getLength() - input.getPeekPosition()));
        return stream.totalSamples;
      }
      return frameHeader.sampleNumber; // the first sample number of the frame.
    }

    @Override
    public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetSampleNumber) throws IOException {
      long previousFrameOffset = input.getPosition();
      long nextFrameSampleNumber = findNextFrame(input);
      long nextFrameOffset = input.getPeekPosition();
      // Skipping at least one header length keeps the second scan from matching the frame just
      // found.
      input.advancePeekPosition(Math.max(MIN_FRAME_HEADER_SIZE, stream.minFrameSize));
      long nextNextFrameSampleNumber = findNextFrame(input);
      long nextNextFrameOffset = input.getPeekPosition();

      // With frames starting at samples 4096 and 8192, a target of 5000 is found at the first
      // frame's offset. A target of 9000 is underestimated with 8192, and 3000 is overestimated
      // with 4096 at the probe start.
      if (nextFrameSampleNumber <= targetSampleNumber && nextNextFrameSampleNumber > targetSampleNumber) {
        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(nextFrameOffset);
      } else if (nextNextFrameSampleNumber <= targetSampleNumber) {
        return BinarySearchSeeker.TimestampSearchResult.underestimatedResult(nextNextFrameSampleNumber, nextNextFrameOffset);
      }
      return BinarySearchSeeker.TimestampSearchResult.overestimatedResult(nextFrameSampleNumber, previousFrameOffset);
    }
  }

}
