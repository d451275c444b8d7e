package com.daldetro.a7trk.decode;

/**
 * Reads raw digitized sample levels from flat (binary) source files.
 */
public class FlatRawSource
    extends RawSource
{
  /**
   * Seven data channels; the samples are 16 bytes, and the last two hold flags.
   */
  private static final int Channels = 7;
  private static final String ChannelNames = "0123456P";

  /** Data file */
  private java.io.RandomAccessFile file = null;
  /** Length, in samples, of the file. */
  private final long length;
  /** Sample size, in bytes, of the file. */
  private final int sampleSize = 16;
  /** File in-buffer. */
  private byte[] buf = new byte[sampleSize];
  /** Low or high half-sample. */
  private boolean phase = false;

  /**
   * Construct for file data fields.
   * @param datafile DataFile
   * @throws Exception Caller.
   */
  public FlatRawSource(DataFile datafile)
      throws Exception
  {
    super(datafile);

    file = new java.io.RandomAccessFile(datafile.getFilename(), "r");
    // Each stored sample gives two samples: even positions use the stored value and odd positions
    // average it with the next one. For example, a 160-byte file gives 20 samples.
    length = 2 * file.length() / sampleSize;
    initialize();
  }

  public long getLength()
  {
    return length;
  }

  /**
   * Clone to ensure no contention using a global file descriptor.
   * @return Object
   */
  public Object clone()
           {
           try
           {
           return new FlatRawSource(getDatafile());
           } catch (Exception ex)
           {
           System.err.println(ex);
           }
           return null;
           }

  /**
   * Read flat samples into argument array.
   * @param samples int[Channels]
   * @throws Exception Caller.
   */
  public void readFlat(int[] samples)
      throws Exception
  {
    if (file == null)
      throw new Error("Source closed");

    // An odd position averages the buffered sample with the next stored sample.
    phase = ( (getPosition() & 1) != 0);

    int bix = 0;
    for (int ix = 0; ix < Channels; ix++)
    {
      // Little-endian 16-bit values with a signed high byte; 2048 is subtracted to center each
      // value on zero.
      int val = (buf[bix++] & 255) + (buf[bix++] << 8);
      val -= 2048;
      samples[ix] = val;
    }

    if (phase)
    {
      // Average with next sample
      file.read(buf, 0, sampleSize);

      bix = 0;
      for (int ix = 0; ix < Channels; ix++)
      {
        int val = (buf[bix++] & 255) + (buf[bix++] << 8);
        val -= 2048;
        samples[ix] += val;
        samples[ix] /= 2;
      }

      // Reset for next reading
      phase = false;
    } else
    {
      // Insert with next sample
      phase = true;
    }
  }

  public int getNumChannels()
  {
    return Channels;
  }

  public String getChannelName(int channel)
  {
    return ChannelNames.substring(channel, channel + 1);
  }

  public int getFlags()
  {
    // The flags word is stored inverted in the last two bytes of the buffered sample.
    return ~ ( (buf[14] & 255) + (buf[15] << 8));
  }

  public void close()
  {
    if (file != null)
    {
      try
      {
        file.close();
      } catch (Exception ex)
      {
        System.err.println(ex);
      }
    }
    file = null;
  }

  public void sampleSeek(long isample)
      throws java.io.IOException
  {
    if (file == null)
      throw new Error("Source closed");

    file.seek(sampleSize * isample);
    file.read(buf, 0, sampleSize);
  }
}
