package com.daldetro.a7trk.decode;

/**
 * Console application to decode all tape files listed on command line.
 */
public class Decode
{
  private static class Progress
      implements ProgressWatcher
  {
    public void finished()
    {
      System.err.println();
    }

    public void reportProgress(String s, int pos, int max)
        throws StopException
    {
      // The carriage return makes each progress line overwrite the previous one on the console.
      System.err.print(s + "\r");
    }

    public void reportProgress(int pos)
        throws StopException
    {
    }

    public void closeAll()
    {
    }

    public void setPlot(Plottable plottable)
    {
    }
  }

  /**
   * Decode tape files. TapeDecoder does the work.
   * Prints tape parameters and statistics for each file.
   * @param args String[] for each tape filename.
   */
  public static void main(String[] args)
  {
    Progress progress = new Progress();

    // Loop through each command line argument
    for (int i = 0; i < args.length; i++)
    {
      try
      {
        // Initialize
        TapeDecoder td = new TapeDecoder(args[i]);
        String prefix = args[i] + ": ";
        System.out.println(prefix + "Start");

        // Calibrate if no channel has a skew set
        Source source = td.getSource();
        int nchannel = source.getNumChannels();
        TapeParameters tp = td.getTapeParameters();
        int n;
        // If the loop runs to the end, every channel's skew is zero.
        for (n = 0; n < nchannel; n++)
        {
          if (tp.getSkew()[n] != 0)
            break;
        }
        if (n == nchannel)
          td.calibrate(progress);

        // Report calibration
        String str = prefix + "      ";
        for (int c = 0; c < nchannel; c++)
        {
          str += "  " + source.getChannelName(c);
        }
        str += "  Width " + tp.getWidth() + "  Gather " +
            tp.getGather();
        System.out.println(str);
        str = prefix + " Skew ";
        for (int c = 0; c < nchannel; c++)
        {
          str += "  " + tp.getSkew()[c];
        }
        str += "  Crowd " + tp.getCrowd();
        System.out.println(str);
        str = prefix + " Clip ";
        for (int c = 0; c < nchannel; c++)
        {
          str += "  " + tp.getClip(true, c);
        }
        System.out.println(str);

        // Decode tape file
        int irecord = td.getNumRecords();
        td.write(progress, System.out);

        // Report statistics
        str = (irecord == 0) ?
            td.getGapJunk() + " Gap Junk" :
            "";
        System.out.println(prefix + td.getNumRecords() + " Records, " +
                           str + td.getFixupTotal() + " Fixups " +
                           td.getErrorTotal() + " Errors");

        int[] hist = td.getSpacingHist();
        for (n = 0; n < hist.length; n++)
        {
          if (hist[n] != 0)
            System.out.println(prefix + " Spacing " + n + ": " + hist[n] +
                               " Records");
        }
      } catch (Exception ex)
      {
        // A failure on one file is printed and the next file is still processed.
        ex.printStackTrace();
      }
    }
  }
}
