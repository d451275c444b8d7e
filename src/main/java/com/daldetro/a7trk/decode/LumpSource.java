package com.daldetro.a7trk.decode;

/**
* Source that lumps results together in some way
*/
public class LumpSource implements Source {
    private final String Name = "Lump";
    private Source source;
    private long lastPosition = 0;
    private long limit = 0;
    private int nchannel;
    private int[] sum;
    private int history[][];
    private int historyIndex = 0;

    /**
     * Class constructor.
     */
    public LumpSource( Source source) {
        this.source = source;
        if( source == null)
            throw new Error( "No source");
        limit = source.getEnd();
        nchannel = source.getNumChannels();
        sum = new int[nchannel];
        for( int i = 0; i< nchannel; i++)
            sum[i] = 0;
        // Make sure we have a lookback buffer and position at start.
        setPosition( 0);
    } // constructor


    public TapeParameters getTapeParameters() {
        return source.getTapeParameters();
    }


    public TapeParameters getTapeParameters( long sampleNum) {
        return source.getTapeParameters( sampleNum);
    }

    // Check if we have a history and need to allocate it.
    private void checkParameter( long sampleNum) {
        if( sampleNum < 0)
            sampleNum = 0;
        TapeParameters tapeParameters = source.getTapeParameters( sampleNum);
        if( history == null || history.length != tapeParameters.getWidth()) {
                // (Re)allocate the history.
            history = new int[tapeParameters.getWidth()][];
            for( int i = 0; i < history.length; i++)
                history[i] = new int[nchannel];
        } // (re-)allocating
    } // checkParameter

    
    public String getName() {
        return Name;
    }


    public Source getSource() {
        return source;
    }


    public int getNumChannels() {
        return source.getNumChannels();
    }


    public String getChannelName( int channelNo) {
        return source.getChannelName( channelNo);
    }


    public long getStart() {
        return source.getStart();
    }


    public long getEnd() {
        return source.getEnd();
    }


    public void setStart( long sample) {
        source.setStart( sample);
    }


    public void setEnd( long sample) {
        source.setEnd( sample);
    }


    public long getLength() {
        return source.getLength();
    }


    public long getPosition() {
        // The reported position lags the wrapped source by half the history width, so the running
        // sum is centred on it.
        return source.getPosition() - (history.length/2);    // The latest advanced position minus 1/2 the history depth.
    }


    public void setPosition( long sampleNum) {
        if( source == null)
            throw new Error( "Source is closed");
        // Set the position on the source and fake out the sums.
        checkParameter( sampleNum);
        // Starting one sample plus half the window early lets the priming loop below fill the
        // whole window before reaching sampleNum.
        source.setPosition( sampleNum - (history.length/2) - 1);
        for( int i = 0; i<nchannel; i++)
            sum[i] = 0;
        historyIndex = 0;
        // Clear out history
        for( ; historyIndex<history.length; historyIndex++)
            for( int i = 0; i<nchannel; i++) 
                history[historyIndex][i] = 0;
        // The loops above leave historyIndex at history.length, so it is reset before advance()
        // wraps it.
        historyIndex = 0;
            // Prime the lump, fill out the history.
        while( getPosition() < sampleNum)
            advance();
            // Remember where we ended up.
        lastPosition = getPosition();
    } // setPosition


    public void resetPosition() {
        setPosition( lastPosition);
    } // resetPosition


    public long getLimit() {
        return limit;
    }


    /**
     * The limit is kept locally, so atLimit() compares the centred position against it and not
     * against the source's own limit.
     */
    public void setLimit( long sample) {
        // Set limit not passing it thru to the data source.
        this.limit = sample;
    }


    public void resetLimit() {
            // The limit is simply the source end
        limit = source.getEnd();
    }


    public boolean atLimit() {
        // The centred position is compared with the limit kept here.
        return getPosition() >= limit;
    }


    public void advance() {
        // The ring slot after the newest holds the oldest sample. Its value is subtracted before
        // being overwritten, so sum stays the total of the last history.length samples.
        historyIndex++;
        if( historyIndex == history.length)
            historyIndex = 0;
        int[] samples = source.getSamples();
        for( int i = 0; i< nchannel; i++) {
                // lump up all the samples in the lookback and drop the oldest
            sum[i] -= history[historyIndex][i];
            history[historyIndex][i] = samples[i];
            sum[i] += history[historyIndex][i];
        } // loop thru channels
        source.advance();
    } // advance


    /**
     * Get more sample data.
     *
     * @return int[0..channel] at the current position
     */

    public int[] getSamples() {
            // Return the current SUM.
        return sum;
    } // getSamples


    /**
     * Get more sample data.
     *
     * @return int[0..channel] at the area within the current position
     */

    public int[] getSamples(int level) {
        // Only level 0 (the running sum) and level 1 (the centred raw sample) are supported.
        if( level > 1)
            throw new Error( "GetSamples level > 1 in LumpSource");
        if( level == 0)
            return getSamples();
        // Calculate the position in the lookback buffer half the history width before the current position.
        int historyPosition = historyIndex - (history.length/2);
            // Normalize to at or above 0
        if( historyPosition < 0) 
            historyPosition += history.length;
        // That should be the lookback position.
        // If/when the lookback cell isn't there, handle it.
        if( history[historyPosition] != null)
            return history[historyPosition];
        // Fake out the history samples.
        int[] target = new int[nchannel];
        for( int i = 0; i<nchannel; i++) 
            target[i] = 0;
        return target;
    } // getSamples( level)


    public int getFlags() {
        return source.getFlags();
    }


    public void close() {
        if( source != null)
            source.close();
        // After close() any positioning call throws, and most delegating calls will fail.
        source = null;
    }
    
}
