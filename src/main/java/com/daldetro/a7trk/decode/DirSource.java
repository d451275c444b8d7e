package com.daldetro.a7trk.decode;

/**
 * Wraps and removes direction changes in raw data.
 */
public class DirSource
    implements Source
{
  /**
   * Used as the name of this source level.
   */
  private final String Name = "Dir";
  /** Source from which to correct tape direction. */
  private Source source;
  /** Current position (before advance) of tape being read. */
  private long lastPosition = 0;
  /** Position limit of tape being read. */
  private long limit = 0;
  /** Number of tape channels. */
  private int nchannel = 0;
  /** Number of direction-corrected levels. (nsource + 1). */
  private int nlevel = 0;
  /** History of direction-corrected sample levels.
   * Level 0 is current level. Higher numbers are progressively
   * earlier levels (after direction correction).
   * history[nlevel][nchannel] */
  private int[][] history;
  /** Maximum level seen going out and returning to baseline. */
  private int[] max;
  /** Minimum level seen going out and returning to baseline. */
  private int[] min;

  /**
   * Construct tape motion corrector filter.
   * @param source BaselineSource
   */
  public DirSource(Source source)
  {
    this.source = source;
    if (this.source == null)
      throw new Error("DirSource has no source");
    if (! (this.source instanceof BaselineSource))
      throw new Error("DirSource must be based on BaselineSource");

    limit = source.getEnd();

    nchannel = source.getNumChannels();
    max = new int[nchannel];
    min = new int[nchannel];
    for (int c = 0; c < nchannel; c++)
    {
      max[c] = 0; min[c] = 0;
    }

    // nlevel counts one level for this filter plus one for each source in the chain; history[0]
    // holds the corrected current sample.
    nlevel = 1;
    Source s = this.source;
    while (s != null)
    {
      nlevel++;
      s = s.getSource();
    }
    history = new int[nlevel][];
    for (int ix = 0; ix < nlevel; ix++)
    {
      history[ix] = new int[nchannel];
      for (int c = 0; c < nchannel; c++)
      {
        history[ix][c] = 0;
      }
    }
  }

  /**
   * Current tape parameters.
   * @return TapeParameters
   */
  public TapeParameters getTapeParameters()
  {
    return getTapeParameters(getPosition());
  }

  /**
   * Tape parameters for the requested position.
   * @param position long
   * @return TapeParameters
   */
  public TapeParameters getTapeParameters(long position)
  {
    return source.getTapeParameters(position);
  }

  public String getName()
  {
    return Name;
  }

  public Source getSource()
  {
    return source;
  }

  /**
   * Get number of tape channels.
   * @return int
   */
  public int getNumChannels()
  {
    return source.getNumChannels();
  }

  /**
   * Get name for a tape channel number.
   * @param channel int 0..
   * @return String
   */
  public String getChannelName(int channel)
  {
    return source.getChannelName(channel);
  }

  /**
   * Get starting position of data.
   * @return long
   */
  public long getStart()
  {
    return source.getStart();
  }

  /**
   * Get ending position of data.
   * @return long
   */
  public long getEnd()
  {
    return source.getEnd();
  }

  public void setStart(long start)
  {
    source.setStart(start);
  }

  public void setEnd(long end)
  {
    source.setEnd(end);
  }

  /**
   * Get number of samples in data.
   * @return long
   */
  public long getLength()
  {
    return source.getLength();
  }

  /**
   * Current position of next sample to be read.
   * @return long
   */
  public long getPosition()
  {
    // The wrapped source is one sample ahead because advance moves it after reading, so the
    // current sample is one before its position.
    return source.getPosition() - 1;
  }

  /**
   * Position next sample to be read.
   * @param position long
   */
  public void setPosition(long position)
  {
    lastPosition = position;
    source.setPosition(position);

    for (int c = 0; c < nchannel; c++)
    {
      max[c] = 0;
      min[c] = 0;

      for (int ix = 0; ix < history.length; ix++)
      {
        history[ix][c] = 0;
      }
    }

    // Priming advance so that history holds the sample at the new position.
    advance();
  }

  public void resetPosition()
  {
    setPosition(lastPosition);
  }

  /**
   * Most positive end of tape to be read.
   * @return long
   */
  public long getLimit()
  {
    return limit;
  }

  public void setLimit(long position)
  {
    limit = position;
  }

  public void resetLimit()
  {
    limit = source.getEnd();
  }

  /**
   * True if limit has been reached.
   * @return boolean
   */
  public boolean atLimit()
  {
    return (source.getPosition() - 1) >= limit;
  }

  /**
   * Advance to next sample.
   */
  public void advance()
  {
    BaselineSource bs = (BaselineSource) source;
    // Baseline state chooses between the low and high clip levels.
    boolean loBase = bs.inBaseline(getPosition());

    for (int ix = 1; ix < nlevel; ix++)
    {
      int[] src = source.getSamples(ix - 1);
      for (int c = 0; c < nchannel; c++)
      {
        history[ix][c] = src[c];
      }
    }

    for (int c = 0; c < nchannel; c++)
    {
      // x is the corrected value so far and y the raw current value from level 1.
      int x = history[0][c];
      int y = history[1][c];

      //
      // If coming into a hole clip to previous sign
      // On previous sign clip maximum
      // If going out of hole clip to new sign
      // On new sign treat as progressing maximum, again...
      //

      // Sweeping up later limit min to max if after clipped region
      if (y < 0)
      {
        max[c] = 0;
        if (x > 0)
          x = 0;
      } else if (y >= max[c])
      {
        max[c] = y;
      } else if (max[c] > getTapeParameters().getClip(loBase, c))
      {
        x = max[c];
      }

      // Sweeping down later limit max to min if after clipped region
      if (y > 0)
      {
        min[c] = 0;
        if (x < 0)
          x = 0;
      } else if (y < min[c])
      {
        min[c] = y;
      } else if (min[c] < -getTapeParameters().getClip(loBase, c))
      {
        x = min[c];
      }

      history[0][c] = x;
    }

    source.advance();
  }

  /**
   * Get samples at current source point.
   * @return int[nchannel]
   */
  public int[] getSamples()
           {
           return getSamples(0);
           }

  /**
   * Get samples at nlevel source levels before current point.
   * @param level nlevel=0 returns current point.
   * @return int[nchannel]
   */
  public int[] getSamples(int level)
           {
           return history[level];
           }

  /**
   * Get the attribute flags of the current state or sample.
   * @see Flag
   * @return int
   */
  public int getFlags()
  {
    return source.getFlags();
  }

  public void close()
  {
    if (source != null)
      source.close();
    source = null;
  }
}
