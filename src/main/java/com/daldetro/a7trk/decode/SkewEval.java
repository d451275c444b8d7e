package com.daldetro.a7trk.decode;

///////////////////////////////////////////////////////////////////////////////
//
//  SkewEval.java
//
//      Skew per head analyser.
//
///////////////////////////////////////////////////////////////////////////////


public class SkewEval implements Plottable {

    /**
     * Collection stops once every channel pair has at least this many hits.
     */
    private final int MinCount = 10000;

    /* -----------------------------------------------------------------------------------------------
     * Member variables.
     * --------------------------------------------------------------------------------------------- */

    private class Hist {

            /*
             * This class holds a histogram of change offsets per pair of heads.
             */

            private int hwidth;

            private int bin[];

            public Hist( int channels, int hwidth) {
                this.hwidth = hwidth;
                  // Allocate bins for all channel pairs, each covering the full offset range
                bin = new int[(channels*(channels-1)/2)*(2*hwidth+1)];
                  // Clear the bins.
                for( int i=0; i<bin.length; i++)
                    bin[i] = 0;
            }

            /**
             * Requires h1 < h2. The pair index is h1 + h2*(h2-1)/2, so (0,1)->0, (0,2)->1,
             * (1,2)->2.
             */
            public int getBin( int h1, int h2, int offset) {
                if( ( offset < -hwidth) || ( offset > hwidth) )
                    return 0;
                else 
                    return bin[(h1+h2*(h2-1)/2)*(2*hwidth+1)+offset+hwidth];
            }

            /**
             * No range check here, so an offset outside ±hwidth lands in another pair's bins or
             * goes out of bounds.
             */
            public void hit( int h1, int h2, int offset) {
                bin[(h1+h2*(h2-1)/2)*(2*hwidth+1)+offset+hwidth]++;
            }

    } // Hist


    Source source;         // The Source providing the samples.
    TapeParameters tapeParameters;    // The TapeParameters associated with the trackset.
    ProgressWatcher progressWatcher; // Where progress is reported.
    int progressClump;
    int nchannel;              // How many channels/heads we have.
    int hwidth;                // Our half window width.

    Hist hist;               // Our histogram.

    /* -----------------------------------------------------------------------------------------------
     * Constructor.
     * --------------------------------------------------------------------------------------------- */

    public SkewEval( Source source, ProgressWatcher progressWatcher, int progressClump, int hwidth) {
        this.source = source;
        this.tapeParameters = this.source.getTapeParameters();
        this.progressWatcher = progressWatcher;
        this.progressClump = progressClump;
        this.hwidth = hwidth;
        this.nchannel = this.source.getNumChannels();
        hist = new Hist( nchannel, hwidth);

        // Zero the skews.
        for( int ichannel=0; ichannel<nchannel; ichannel++)
            tapeParameters.getSkew()[ichannel] = 0;

        // Process the samples.
        process();
        // Derive the skews.
        evaluate();
    } // constructor

    /* -----------------------------------------------------------------------------------------------
     * Process() is where the work is done.
     * --------------------------------------------------------------------------------------------- */

    /**
     * Process sample positions.
     *
     * Collects the offsets between changes on each pair of channels.
     * Coordinates with the user interface.
     */
    public void process() {
        int[] samples;         // Array of samples as read from the Source.
        int[] lastSamples;     // Copy of the previous sample array for a decision basis
        int[] lastChanges;     // Array of change positions so we can subtract.
        int i, j, slowest;
        int progressCount = 0;

        // Allocate buffers.
        lastSamples = new int[nchannel];
        lastChanges = new int[nchannel];

       // Clear out the last samples
        for( i = 0; i < nchannel; i++) {
            lastSamples[i] = 0;
            lastChanges[i] = 0;
        }
        try {
            // Read the samples and process as we go.
            for( int ipos=0; !source.atLimit() ; ipos++) {
                // Read the next sample.
                samples = source.getSamples();
                // Did any samples change?
                for( i = 0; i < nchannel; i++) {
                    // A channel counts as changed only when it is non-zero and differs from its
                    // last recorded value.
                    if (samples[i] != 0 && samples[i] != lastSamples[i])
                        lastChanges[i] = ipos;
                }
                // Now, record the offsets from each changed channel to the others
                for( i = 0; i < nchannel; i++) {
                    if (samples[i] != 0 && samples[i] != lastSamples[i]) {
                        for( j = 0; j < nchannel; j++) {
                            int dif = ipos - lastChanges[j];
                            // Only change gaps below hwidth are counted. Offsets are signed by
                            // channel order, so each pair stores (lower, higher).
                            if( dif < hwidth) {
                                if( j < i)
                                    hist.hit( j, i, dif);
                                if( j > i)
                                    hist.hit( i, j, -dif);
                            } // hit
                        } // j loop
                        // This update happens after the pair loop, so other channels compare
                        // against the old value this cycle.
                        lastSamples[i] = samples[i];
                    } // i position valid && changedfromlast
                } // i by nchannel loop
                source.advance();
                // Update progress bar every progressClump samples.
                if (++progressCount == progressClump) {
                    slowest = doneYet(); // Smallest count over the channel pairs.
                    if( progressWatcher != null)
                        progressWatcher.reportProgress( "skew...", slowest, MinCount);
                    progressCount = 0;
                    if( slowest >= MinCount)
                        break;
                }
            } // main ipos loop
        } catch( StopException e) {
        } // catch
        if( progressWatcher != null) {
            progressWatcher.finished();
        }
    } // process

    private int doneYet()
    {
      int slowest = MinCount;
      for( int h1 = 0; h1 < nchannel; h1++)
      {
        for( int h2 = h1+1; h2 < nchannel; h2++)
        {
          int total = 0;
          for( int offset = -hwidth; offset <= hwidth; offset++)
          {
            total += hist.getBin( h1, h2, offset);
            // Summing stops early once a pair passes MinCount, since only the minimum matters.
            if( total > MinCount)
            {
              break;
            }
          }
          if( total < slowest)
          {
            slowest = total;
          }
        }
      }
      return(slowest);
    }

    public void evaluate()
    {
      int i, j;

      double score[][] = new double[nchannel][];
      for( i = 0; i < nchannel; i++)
      {
        score[i] = new double[nchannel];
        for( j = 0; j < nchannel; j++)
        {
          score[i][j] = 0;
        }
      }

      for( i = 0; i < nchannel-1; i++)
      {
        for( j = i+1; j < nchannel; j++)
        {
          // Get the skew.
          int total = 0;
          double skew = 0;
          for( int offset = -hwidth; offset <= hwidth; offset++)
          {
            int bin = hist.getBin( i, j, offset);
            total += bin;
            skew += offset*bin;
          }
          // This is the mean offset for the pair. A pair with no hits scores 0.
          score[i][j] = total > 0 ? skew/total : 0;
          score[j][i] = -score[i][j];
        }
      }

      // Get the lowest score.
      double low = 0;
      for( i = 0; i < nchannel; i++)
      {
        double total = 0;
        for( j = 0; j < nchannel; j++)
        {
          total += score[i][j];
        }
        if( total < low)
        {
          low = total;
        }
      }

      // Set the skews.
      for( i = 0; i < nchannel; i++)
      {
        double total = 0;
        for( j = 0; j < nchannel; j++)
        {
          total += score[i][j];
        }
        // The row total is divided by nchannel with rounding. Totals of 7.2 and low 0 on 4
        // channels give (7.2+2)/4 = 2.
        tapeParameters.getSkew()[i] = (int)((total-low+nchannel/2.0)/nchannel);
      }
    } // evaluate

    private int[] getTotals()
    {
      int offset, h1, h2;
      int total;

      int[] result = new int[hwidth+1];

      for( offset = 0; offset <= hwidth; offset++)
      {
        total = 0;
        for( h1 = 0; h1 < nchannel; h1++)
        {
          for( h2= h1+1; h2 < nchannel; h2++)
          {
            // Counts hits at ±offset from each pair's expected skew difference, without counting
            // offset 0 twice.
            if( offset == 0)
            {
              total += hist.getBin( h1, h2,
                tapeParameters.getSkew()[h1]-tapeParameters.getSkew()[h2]);
            }
            else
            {
              total += hist.getBin( h1, h2,
                offset+tapeParameters.getSkew()[h1]-tapeParameters.getSkew()[h2]);
              total += hist.getBin( h1, h2,
                -offset+tapeParameters.getSkew()[h1]-tapeParameters.getSkew()[h2]);
            }
          }
        }
        result[offset] = total;
      }

      return(result);
    }

    /* =================================================================
     * Plot stuff...
     * ================================================================= */

    // Data providers.
    public int getNumDatasets()
    {
      return(1);
    }

    public String getDatasetName( int index)
    {
      return("Bin");
    }

    public int[] getDataset( int index)
    {
      // Data set 0 is the x axis, 0..hwidth; any other index gives the totals.
      if( index == 0)
      {
        int[] result = new int[hwidth+1];

        for( int i = 0; i <= hwidth; i++)
        {
          result[i] = i;
        }

        return(result);
      }
      else
      {
        return(getTotals());
      }
    }

    // Labels.
    public String getName()
    {
      return("Skew");
    }

    public String getXLabel()
    {
      return("Deviation from Calculated");
    }

    public String getYLabel()
    {
      return("Count");
    }

    // Axis modes.
    public boolean isXLog()
    {
      return(false);
    }

    public boolean isYLog()
    {
      return(false);
    }

} // SkewEval
