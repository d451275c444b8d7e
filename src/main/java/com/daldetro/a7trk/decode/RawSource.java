package com.daldetro.a7trk.decode;

import java.io.IOException;
import java.util.Arrays;

/**
* Source abstract class that uses a DataFile as its source channel.
*/
public abstract class RawSource implements Source {

        /**
         * Define the limits for the sink Source advancement
         */
    public static final int FlagForward = 0x01;
    public static final int FlagReverse = 0x02;
    public static final int FlagBOT = 0x100;
    public static final int FlagEOT = 0x200;
        
        /**
         * The (static) name of this operator
         */
    private static final String Name = "Raw";

        /**
         * The maximum amount of skew we allow (in samples)
         */
    private static final int MaxSkew = 10;

        /**
         * The DataFile this Source is operating upon
         */
    private DataFile datafile;

        /**
         * The starting and ending positions in the DataFile (defaults to whole file)
         */
    private long startPos = 0;
    private long endPos = 0;

        /**
         * The current and last set position
         */
    private long position = 0;
    private long lastPosition = 0;

        /**
         * The limit is where the stream of samples will stop (the end of activity on a track for instance)
         */
    private long limit = 0;

        /**
         * The sample history -- rolling (saves having to buffer)
         */
    private int[][] history = new int[MaxSkew][];
    private int historyIndex = 0;

    
        /**
         * Constructors...
         */
    public RawSource( DataFile datafile) { 
        this.datafile = datafile;
    } // constructor

        /**
         * Initialize this class (not done by the constructor)
         */
    public void initialize() throws Exception {
            // The limit defaults to the whole length
        limit = getLength();
            // Get the DataFile limits
        if( datafile.getEnd() > 0) {
            startPos = datafile.getStart();
            endPos = datafile.getEnd();
        }
        else {
                // If not set we set the DataFile end to what we discovered.
            startPos = 0;
            endPos = getLength();
            datafile.setStart( startPos);
            datafile.setEnd( endPos);
        }

            // Clear the history buffers
        for (int i = 0; i< MaxSkew; i++) {
            history[i] = new int[getNumChannels()];
            for( int ichannel = 0; ichannel < getNumChannels(); ichannel++) {
                history[i][ichannel] = 0;
            } // clearing rows
        } // clearing history
        
            // Set the startup position in the file
        internalSetPosition( 0);

    } // new


    public abstract Object clone();


        // Gatekeepers...
    public String getName() {
        return Name;
    }


    public Source getSource() {
            // The file has no source
        return null;
    } // getSource


    public TapeParameters getTapeParameters() {
        return getTapeParameters( getPosition());
    } // getTapeParameter


    public TapeParameters getTapeParameters( long sampleNum) {
        return datafile.getTapeParameters().getTapeParameters( sampleNum);
    } // getTapeParameter


    public long getStart() {
        return startPos;
    } // getStart


    public long getEnd(){ 
        return endPos; 
    } // getEnd


    public synchronized void setStart( long sampleNum) {
        try {
            datafile.setStart( sampleNum);
            startPos = sampleNum;
        } 
        catch( Exception e) {
            System.err.println( e);
        }
    } // setStart


    public synchronized void setEnd( long sampleNum) {
        try {
            datafile.setEnd( sampleNum);
            endPos = sampleNum;
        } 
        catch( Exception e) {
            System.err.println( e);
        }
    } // setEnd


    public long getPosition() {
        return position;
    }


    public synchronized void setPosition( long sampleNum) {
        try {
            lastPosition = sampleNum;
            internalSetPosition( sampleNum);
        } catch (Exception e) {
            System.err.println( e);
        }
    } // setPosition


    public synchronized void resetPosition() {
        try {
            internalSetPosition( lastPosition);
        } catch (Exception e) {
            System.err.println( e);
        }
    } // resetPosition


    public long getLimit() {
        return limit;
    }


    public void setLimit( long sampleNum) {
        limit = sampleNum;
    }


    public void resetLimit() {
            // The limit is simply all of it
        limit = getLength();
    }


    public boolean atLimit() {
            // Have we hit the limit?
        return position >= limit;
    } // atLimit


        /**
         * Set the position in the INFILE
         */
    protected void internalSetPosition( long sampleNum) throws Exception {
            // Clear the history buffer
        for (int i = 0; i< MaxSkew; i++) {
            for( int ichannel = 0; ichannel < getNumChannels(); ichannel++) 
                history[i][ichannel] = 0;
        }
        // Reading begins MaxSkew samples early so the skew look-back has real data once sampleNum
        // is reached.
        position = sampleNum - MaxSkew;
        // The seek target is half the sample position, clamped at 0; its unit is left to
        // sampleSeek.
        long fseekHere = (position)/2;
        if( fseekHere < 0)
            fseekHere = 0;
        sampleSeek( fseekHere);
            // Refill the history up to the requested position
        for (historyIndex = 0; position < sampleNum; position++,historyIndex++)
            if( position >= 0 && position < limit)
                readFlat( history[historyIndex]);
            else
                Arrays.fill( history[historyIndex], 0);
        // The loop leaves historyIndex one past the last row written, so it is stepped back to the
        // newest row.
        historyIndex--;
    } // internalSetPosition


        /**
         * Random positioning functionality...
         */
    public abstract void sampleSeek( long sampleNum) throws IOException;


        /**
         * Handler for flat (each channel at each position) samples
         */
    public abstract void readFlat( int[] samples) throws Exception;


    public DataFile getDatafile() {
        return datafile;
    }


    public void setDatafile( DataFile datafile) {
        this.datafile = datafile;
    }


    public synchronized void advance() {
        historyIndex++;
        if( historyIndex == MaxSkew)
            historyIndex = 0;
        try {
            // The same range rule as in internalSetPosition applies; out-of-range positions give
            // zero rows.
            if( position >= 0 && position < limit)
                readFlat( history[historyIndex]);
            else
                Arrays.fill( history[historyIndex], 0);
        } 
        catch( Exception e) {
            System.err.println( e);
        }
        position++;
    } // advance


    /**
     * Get samples from the source.
     *
     * @return int[0..nchannel-1] array of samples for all channels, each offset by its channel skew
     */
    
    public synchronized int[] getSamples() {
        int[] samples = new int[getNumChannels()];
        for ( int ichannel = 0; ichannel < getNumChannels(); ichannel++) {
            int index = historyIndex;
            TapeParameters tapeParameters = getTapeParameters();
                // Look back in the history by the channel's skew.
            if( tapeParameters != null)
                index -= tapeParameters.getSkew()[ichannel];
            if( index < 0)
                index += MaxSkew;
            
            samples[ichannel] = history[index][ichannel];
        }
        return samples;
    } // getSamples


    public synchronized int[] getSamples( int level) {
        // There is no lumping at this level, so only level 0 exists.
        if( level > 0)
            throw new Error( "GetSamples level > 0 in RawSource");
        return getSamples();
    } // getSamples


    /**
    *  A factory -- so we return a subclass of Source by looking at the extension on the file
    */
    public static RawSource getInstance( DataFile datafile) 
      throws Exception {
        String filename = datafile.getFilename();
        // Matching on the extension ignores case.
        if( filename.toLowerCase().endsWith( ".dat"))
            return new DatRawSource( datafile);
        else if( filename.toLowerCase().endsWith( ".hpf"))
            return new HpfRawSource( datafile);
        else
            throw new Exception( "Unsupported file extension on file \"" + filename + "\"");
    } // getInstance

} // RawSource
