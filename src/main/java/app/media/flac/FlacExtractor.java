package app.media.flac;

import java.io.IOException;

import p1.j0_2;
import p1.k0_2;
import p1.m0_2;
import p1.q_2;
import p1.r_2;
import p1.s_2;
import p1.v_2;
import p1.w_2;
import p1.x_2;
import p1.z_2;

import t0.i0_2;

import w0.a_2;
import w0.h0_2;
import w0.y_2;

/**
 * Extracts data from FLAC container format.
 */
public final class FlacExtractor implements q_2 {

  /** Factory for {@link FlacExtractor} instances. */
  public static final v_2 FACTORY = () -> new q_2[] {new FlacExtractor()};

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

  private s_2 output;
  private m0_2 trackOutput;

  private FlacSeekTableSeekMap flacSeekMap;

  // metadata read from the start of the input.
  private i0_2 metadata;
  // metadata in parsed internal data format.
  private z_2 streamInfo;

  private int minSearchBytes;
  private int frameSizeHint;

  // frame reading state.
  private long sampleIndex;
  private int currentFrameSize;

  // receives the sample number of a frame found by the search.
  private final w_2.a_2 frameRecord;
  // raw header bytes, passed on when building the track format.
  private final byte[] header;
  // holds the data searched for frames.
  private final y_2 buffer;

  /** Creates an instance with the given flags. */
  public FlacExtractor(int flags) {
    disableId3 = (flags & FLAG_DISABLE_ID3_METADATA) != 0;
    header = new byte[42];
    buffer = new y_2(new byte[BUFFER_LENGTH], 0);
    frameRecord = new w_2.a_2();
    state = STATE_GET_STREAM_MARKER;
  }

  /** Creates an instance with no flags. */
  public FlacExtractor() {
    this(0);
  }

  @Override
  public boolean f(r_2 input) throws IOException {
    x_2.c(input, false);
    return x_2.a(input);
  }

  @Override
  public void b(s_2 output) {
    this.output = output;
    trackOutput = output.t(0, 1);
    output.n();
  }

  @Override
  public int g(r_2 input, j0_2 seekPosition) throws IOException {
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
  public void a(long position, long timeUs) {
    // Position 0 restarts parsing from the metadata; any other position keeps the parsed stream
    // info.
    if (position == 0) {
      state = STATE_GET_STREAM_MARKER;
    } else {
      // seek to requested point in time is active now.
      if (flacSeekMap != null) {
        flacSeekMap.h(timeUs);
      }
    }
    // -1 makes readFrames read the first frame's sample number before outputting data; only time 0
    // can assume sample 0.
    sampleIndex = timeUs != 0 ? -1 : 0;
    currentFrameSize = 0;
    // Bytes buffered from the old position must not be output after the seek.
    buffer.Q(0);
  }

  @Override
  public void release() {
    // do nothing currently.
  }

  /**
   * Reads the metadata at the start of the input, parsing it unless disabled by the flags.
   */
  private void readMetadata(r_2 input) throws IOException {
    metadata = x_2.d(input, !disableId3);
    state = STATE_GET_METADATA;
  }

  private void readHeaderBytes(r_2 input) throws IOException {
    input.o(header, 0, header.length);
    input.j();
    state = STATE_DATA_FULLY_LOADED_EXCEPT_HEADER;
  }

  /**
   * Reads the metadata blocks into the stream info.
   */
  private void readStreamInfoBlock(r_2 input) throws IOException {
    x_2.a_2 holder = new x_2.a_2(streamInfo);
    boolean lastBlock = false;
    while (!lastBlock) {
      // Blocks are read until one is flagged last; streamInfo is reloaded each time because
      // holder.a changes per block.
      lastBlock = x_2.e(input, holder);
      // after each parsing, we should fetch newest streamInfo back.
      streamInfo = h0_2.j(holder.a);
    }
    a_2.e(streamInfo);
    // At least 6, so a search window always covers a full frame header.
    minSearchBytes = Math.max(streamInfo.c, MIN_FRAME_HEADER_SIZE);
    h0_2.j(trackOutput).a(streamInfo.g(header, metadata));
    state = STATE_QUERY_FRAME_MIN_SIZE;
  }

  private void skipSeekTable(r_2 input) throws IOException {
    x_2.i(input);
    state = STATE_GET_STREAM_INFO;
  }

  private void readMinFrameSize(r_2 input) throws IOException {
    frameSizeHint = x_2.b(input);
    h0_2.j(output).o(createSeekMap(input.getPosition(), input.a()));
    state = STATE_DECODING_FRAMES;
  }

  /**
   * A seek table (k not null) is used first; an unknown length (-1) or j not above 0 leaves only
   * streamInfo.f() for the map; otherwise the input is searched.
   */
  private k0_2 createSeekMap(long firstFramePosition, long inputLength) {
    a_2.e(this.streamInfo);
    z_2 streamInfo = this.streamInfo;
    if (streamInfo.k != null) {
      return new p1.y_2(streamInfo, firstFramePosition);
    } else if (inputLength == -1L || streamInfo.j <= 0) {
      return new k0_2.b_2(streamInfo.f());
    }
    flacSeekMap = new FlacSeekTableSeekMap(
        streamInfo, frameSizeHint, firstFramePosition, inputLength);
    return flacSeekMap.b();
  }

  /* reads data, outputs it and ends a sample whenever the next frame is found. */
  private int readFrames(r_2 input, j0_2 seekPosition)
      throws IOException {
    a_2.e(trackOutput);
    a_2.e(streamInfo);
    // While a seek is pending, the seek map owns the input until it finishes.
    if (flacSeekMap != null && flacSeekMap.d()) {
      // a pending seek is handled by the seek map.
      return flacSeekMap.c(input, seekPosition);
    } else if (sampleIndex == -1) {
      // after a seek, read the sample number of the first frame.
      sampleIndex = w_2.i(input, streamInfo);
      return 0;
    }

    boolean reachedEof = false;
    int bytesRead = buffer.g();
    // The buffer is topped up to BUFFER_LENGTH; at end of input with nothing left, the last frame
    // is emitted and -1 ends extraction.
    if (bytesRead < BUFFER_LENGTH) {
      int read = input.read(buffer.e(), bytesRead, BUFFER_LENGTH - bytesRead);
      reachedEof = read == -1;
      if (!reachedEof) {
        buffer.T(bytesRead + read);
      } else if (buffer.a() == 0) {
        outputFrame();
        return -1;
      }
    }

    // flagging the read position to pass down or reset back.
    int oldLimit = buffer.f();
    // skip ahead so that the search does not match the start of the current frame again.
    int currentFrameSizeBuffer = currentFrameSize;
    // The frame's own header sits at its start, so the first minSearchBytes of a frame are not
    // searched. For example, with minSearchBytes 6 and 2 bytes already output, 4 more are skipped,
    // capped at what is buffered.
    if (currentFrameSizeBuffer < minSearchBytes) {
      buffer.V(Math.min(minSearchBytes - currentFrameSizeBuffer, buffer.a()));
    }

    long nextSampleIndex = findFrameSync(buffer, reachedEof);
    // Everything from oldLimit up to the found sync, or up to where scanning stopped, belongs to
    // the current frame.
    int bytesToOutput = buffer.f() - oldLimit;
    // Rewind so trackOutput takes those bytes from oldLimit.
    buffer.U(oldLimit);

    // Output the bytes that come before the next frame.
    trackOutput.e(buffer, bytesToOutput);
    currentFrameSize += bytesToOutput;
    if (nextSampleIndex != -1) {
      // the next frame was found, so the current one is complete.
      outputFrame();
      currentFrameSize = 0;
      sampleIndex = nextSampleIndex;
    }

    // move the remaining bytes to the front of the buffer.
    if (buffer.a() < 16) {
      int bytesRemaining = buffer.a();
      System.arraycopy(
          buffer.e(),
          buffer.f(),
          buffer.e(),
          0,
          bytesRemaining);
      buffer.U(0);
      buffer.T(bytesRemaining);
    }
    return 0;
  }

  private long findFrameSync(y_2 buffer, boolean searchEOF) {
    a_2.e(streamInfo);
    final int originalPosition = buffer.f();
    // Without end of input, positions in the last 16 bytes are not tried, because more data may
    // still arrive; they are retried after the next read.
    final int limit = buffer.g() - 16;
    int nextPosition = originalPosition;
    for (; nextPosition <= limit; nextPosition++) {
      // re-pos to start position of the chunk.
      buffer.U(nextPosition);
      if (w_2.d(buffer, streamInfo, frameSizeHint, frameRecord)) {
        buffer.U(nextPosition); // back to the start of the frame.
        return frameRecord.a;
      }
    }

    // At end of input, the scan continues down to minSearchBytes from the end; a header running
    // past the data throws IndexOutOfBoundsException and counts as no match.
    if (searchEOF) {
      for (; nextPosition <= buffer.g() - minSearchBytes; nextPosition++) {
        buffer.U(nextPosition);
        boolean validEofFrame;
        try {
          validEofFrame = w_2.d(buffer, streamInfo, frameSizeHint, frameRecord);
        } catch (IndexOutOfBoundsException e) {
          validEofFrame = false;
        }
        if (buffer.f() <= buffer.g() ? validEofFrame : false) {
          buffer.U(nextPosition);
          return frameRecord.a;
        }
      }
      // no further frame, so all remaining data belongs to the current one.
      buffer.U(buffer.g());
    } else {
      // Resume at the first untried position; bytes before it go to the current frame.
      buffer.U(nextPosition);
    }
    // no frame found.
    return -1;
  }

  private void outputFrame() {
    // Multiplying before dividing keeps precision; for example, sampleIndex 88200 with e 44100
    // gives 2000000.
    long timeUs = (sampleIndex * 1000000L) / h0_2.j(streamInfo).e;
    h0_2.j(trackOutput).d(timeUs, 1,
        currentFrameSize, 0, null);
  }
}
