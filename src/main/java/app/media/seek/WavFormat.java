package app.media.seek;

/**
 * The values of a WAV header that ConstantBitrateSeekMap reads: frames per second and the byte
 * size of one block (one frame of all channels).
 */
final class WavFormat {
  public final int frameRateHz;
  public final int blockSize;

  public WavFormat(int frameRateHz, int blockSize) {
    this.frameRateHz = frameRateHz;
    this.blockSize = blockSize;
  }
}
