package app.media.flac;

import java.io.IOException;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.FlacFrameReader;
import androidx.media3.extractor.FlacMetadataReader;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

/**
 * Extracts data from FLAC container format.
 */
public final class FlacExtractor implements Extractor {

  /** Factory for {@link FlacExtractor} instances. */
  public static final ExtractorsFactory FACTORY = () -> new Extractor[] {new FlacExtractor()};

  /** bits definition of flags parameter. */
  private static final int FLAG_DISABLE_ID3_METADATA = 1;

  private static final int MIN_FRAME_HEADER_SIZE = 6;
  private static final int BUFFER_LENGTH = 32768;

  private static final int STATE_GET_STREAM_MARKER = 0;
  private static final int STATE_GET_METADATA = 1;
  private static final int STATE_DATA_FULLY_LOADED_EXCEPT_HEADER = 2;
  private static final int STATE_GET_STREAM_INFO = 3;
  private static final int STATE_QUERY_FRAME_MIN_SIZE = 4;
  private static final int STATE_DECODING_FRAMES = 5;

  private final boolean disableId3; // disable the metadata extraction.

  private int state;

  private ExtractorOutput output;
  private TrackOutput trackOutput;

  private FlacSeekTableSeekMap flacSeekMap;

  // metadata read from the start of the input.
  private Metadata metadata;
  // metadata in parsed internal data format.
  private FlacStreamMetadata streamInfo;

  private int minSearchBytes;
  private int frameSizeHint;

  // frame reading state.
  private long sampleIndex;
  private int currentFrameSize;

  // receives the sample number of a frame found by the search.
  private final FlacFrameReader.SampleNumberHolder frameRecord;
  // raw header bytes, passed on when building the track format.
  private final byte[] header;
  // holds the data searched for frames.
  private final ParsableByteArray buffer;

  /** Creates an instance with the given flags. */
  public FlacExtractor(int flags) {
    disableId3 = (flags & FLAG_DISABLE_ID3_METADATA) != 0;
    header = new byte[42];
    buffer = new ParsableByteArray(new byte[BUFFER_LENGTH], 0);
    frameRecord = new FlacFrameReader.SampleNumberHolder();
    state = STATE_GET_STREAM_MARKER;
  }

  /** Creates an instance with no flags. */
  public FlacExtractor() {
    this(0);
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    FlacMetadataReader.peekId3Metadata(input, false);
    return FlacMetadataReader.checkAndPeekStreamMarker(input);
  }

  @Override
  public void init(ExtractorOutput output) {
    this.output = output;
    trackOutput = output.track(0, 1);
    output.endTracks();
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    // Each setup stage runs once per call and returns 0 so the caller calls again; only frame
    // reading can return -1, at end of input.
    switch (state) {
      case STATE_GET_STREAM_MARKER:
        readMetadata(input);
        return 0;
      case STATE_GET_METADATA:
        readHeaderBytes(input);
        return 0;
      case STATE_DATA_FULLY_LOADED_EXCEPT_HEADER:
        skipSeekTable(input);
        return 0;
      case STATE_GET_STREAM_INFO:
        readStreamInfoBlock(input);
        return 0;
      case STATE_QUERY_FRAME_MIN_SIZE:
        readMinFrameSize(input);
        return 0;
      case STATE_DECODING_FRAMES:
        return readFrames(input, seekPosition);
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public void seek(long position, long timeUs) {
    // Position 0 restarts parsing from the metadata; any other position keeps the parsed stream
    // info.
    if (position == 0) {
      state = STATE_GET_STREAM_MARKER;
    } else {
      // seek to requested point in time is active now.
      if (flacSeekMap != null) {
        flacSeekMap.setSeekTargetUs(timeUs);
      }
    }
    // -1 makes readFrames read the first frame's sample number before outputting data; only time 0
    // can assume sample 0.
    sampleIndex = timeUs != 0 ? -1 : 0;
    currentFrameSize = 0;
    // Bytes buffered from the old position must not be output after the seek.
    buffer.reset(0);
  }

  @Override
  public void release() {
    // do nothing currently.
  }

  /**
   * Reads the metadata at the start of the input, parsing it unless disabled by the flags.
   */
  private void readMetadata(ExtractorInput input) throws IOException {
    metadata = FlacMetadataReader.readId3Metadata(input, !disableId3);
    state = STATE_GET_METADATA;
  }

  private void readHeaderBytes(ExtractorInput input) throws IOException {
    input.peekFully(header, 0, header.length);
    input.resetPeekPosition();
    state = STATE_DATA_FULLY_LOADED_EXCEPT_HEADER;
  }

  /**
   * Reads the metadata blocks into the stream info.
   */
  private void readStreamInfoBlock(ExtractorInput input) throws IOException {
    FlacMetadataReader.FlacStreamMetadataHolder holder = new FlacMetadataReader.FlacStreamMetadataHolder(streamInfo);
    boolean lastBlock = false;
    while (!lastBlock) {
      // Blocks are read until one is flagged last; streamInfo is reloaded each time because
      // holder.flacStreamMetadata changes per block.
      lastBlock = FlacMetadataReader.readMetadataBlock(input, holder);
      // after each parsing, we should fetch newest streamInfo back.
      streamInfo = Util.castNonNull(holder.flacStreamMetadata);
    }
    Assertions.checkNotNull(streamInfo);
    // At least 6, so a search window always covers a full frame header.
    minSearchBytes = Math.max(streamInfo.minFrameSize, MIN_FRAME_HEADER_SIZE);
    Util.castNonNull(trackOutput).format(streamInfo.getFormat(header, metadata));
    state = STATE_QUERY_FRAME_MIN_SIZE;
  }

  private void skipSeekTable(ExtractorInput input) throws IOException {
    FlacMetadataReader.readStreamMarker(input);
    state = STATE_GET_STREAM_INFO;
  }

  private void readMinFrameSize(ExtractorInput input) throws IOException {
    frameSizeHint = FlacMetadataReader.getFrameStartMarker(input);
    Util.castNonNull(output).seekMap(createSeekMap(input.getPosition(), input.getLength()));
    state = STATE_DECODING_FRAMES;
  }

  /**
   * A seek table (seekTable not null) is used first; an unknown length (-1) or totalSamples not
   * above 0 leaves only streamInfo.getDurationUs() for the map; otherwise the input is searched.
   */
  private SeekMap createSeekMap(long firstFramePosition, long inputLength) {
    Assertions.checkNotNull(this.streamInfo);
    FlacStreamMetadata streamInfo = this.streamInfo;
    if (streamInfo.seekTable != null) {
      return new androidx.media3.extractor.FlacSeekTableSeekMap(streamInfo, firstFramePosition);
    } else if (inputLength == -1L || streamInfo.totalSamples <= 0) {
      return new SeekMap.Unseekable(streamInfo.getDurationUs());
    }
    flacSeekMap = new FlacSeekTableSeekMap(
        streamInfo, frameSizeHint, firstFramePosition, inputLength);
    return flacSeekMap.getSeekMap();
  }

  /* reads data, outputs it and ends a sample whenever the next frame is found. */
  private int readFrames(ExtractorInput input, PositionHolder seekPosition)
      throws IOException {
    Assertions.checkNotNull(trackOutput);
    Assertions.checkNotNull(streamInfo);
    // While a seek is pending, the seek map owns the input until it finishes.
    if (flacSeekMap != null && flacSeekMap.isSeeking()) {
      // a pending seek is handled by the seek map.
      return flacSeekMap.handlePendingSeek(input, seekPosition);
    } else if (sampleIndex == -1) {
      // after a seek, read the sample number of the first frame.
      sampleIndex = FlacFrameReader.getFirstSampleNumber(input, streamInfo);
      return 0;
    }

    boolean reachedEof = false;
    int bytesRead = buffer.limit();
    // The buffer is topped up to BUFFER_LENGTH; at end of input with nothing left, the last frame
    // is emitted and -1 ends extraction.
    if (bytesRead < BUFFER_LENGTH) {
      int read = input.read(buffer.getData(), bytesRead, BUFFER_LENGTH - bytesRead);
      reachedEof = read == -1;
      if (!reachedEof) {
        buffer.setLimit(bytesRead + read);
      } else if (buffer.bytesLeft() == 0) {
        outputFrame();
        return -1;
      }
    }

    // flagging the read position to pass down or reset back.
    int oldLimit = buffer.getPosition();
    // skip ahead so that the search does not match the start of the current frame again.
    int currentFrameSizeBuffer = currentFrameSize;
    // The frame's own header sits at its start, so the first minSearchBytes of a frame are not
    // searched. For example, with minSearchBytes 6 and 2 bytes already output, 4 more are skipped,
    // capped at what is buffered.
    if (currentFrameSizeBuffer < minSearchBytes) {
      buffer.skipBytes(Math.min(minSearchBytes - currentFrameSizeBuffer, buffer.bytesLeft()));
    }

    long nextSampleIndex = findFrameSync(buffer, reachedEof);
    // Everything from oldLimit up to the found sync, or up to where scanning stopped, belongs to
    // the current frame.
    int bytesToOutput = buffer.getPosition() - oldLimit;
    // Rewind so trackOutput takes those bytes from oldLimit.
    buffer.setPosition(oldLimit);

    // Output the bytes that come before the next frame.
    trackOutput.sampleData(buffer, bytesToOutput);
    currentFrameSize += bytesToOutput;
    if (nextSampleIndex != -1) {
      // the next frame was found, so the current one is complete.
      outputFrame();
      currentFrameSize = 0;
      sampleIndex = nextSampleIndex;
    }

    // move the remaining bytes to the front of the buffer.
    if (buffer.bytesLeft() < 16) {
      int bytesRemaining = buffer.bytesLeft();
      System.arraycopy(
          buffer.getData(),
          buffer.getPosition(),
          buffer.getData(),
          0,
          bytesRemaining);
      buffer.setPosition(0);
      buffer.setLimit(bytesRemaining);
    }
    return 0;
  }

  private long findFrameSync(ParsableByteArray buffer, boolean searchEOF) {
    Assertions.checkNotNull(streamInfo);
    final int originalPosition = buffer.getPosition();
    // Without end of input, positions in the last 16 bytes are not tried, because more data may
    // still arrive; they are retried after the next read.
    final int limit = buffer.limit() - 16;
    int nextPosition = originalPosition;
    for (; nextPosition <= limit; nextPosition++) {
      // re-pos to start position of the chunk.
      buffer.setPosition(nextPosition);
      if (FlacFrameReader.checkAndReadFrameHeader(buffer, streamInfo, frameSizeHint, frameRecord)) {
        buffer.setPosition(nextPosition); // back to the start of the frame.
        return frameRecord.sampleNumber;
      }
    }

    // At end of input, the scan continues down to minSearchBytes from the end; a header running
    // past the data throws IndexOutOfBoundsException and counts as no match.
    if (searchEOF) {
      for (; nextPosition <= buffer.limit() - minSearchBytes; nextPosition++) {
        buffer.setPosition(nextPosition);
        boolean validEofFrame;
        try {
          validEofFrame = FlacFrameReader.checkAndReadFrameHeader(buffer, streamInfo, frameSizeHint, frameRecord);
        } catch (IndexOutOfBoundsException e) {
          validEofFrame = false;
        }
        if (buffer.getPosition() <= buffer.limit() ? validEofFrame : false) {
          buffer.setPosition(nextPosition);
          return frameRecord.sampleNumber;
        }
      }
      // no further frame, so all remaining data belongs to the current one.
      buffer.setPosition(buffer.limit());
    } else {
      // Resume at the first untried position; bytes before it go to the current frame.
      buffer.setPosition(nextPosition);
    }
    // no frame found.
    return -1;
  }

  private void outputFrame() {
    // Multiplying before dividing keeps precision; for example, sampleIndex 88200 with sampleRate 44100
    // gives 2000000.
    long timeUs = (sampleIndex * 1000000L) / Util.castNonNull(streamInfo).sampleRate;
    Util.castNonNull(trackOutput).sampleMetadata(timeUs, 1,
        currentFrameSize, 0, null);
  }
}
