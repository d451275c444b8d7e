package com.daldetro.a7trk.decode;

/**
* Source of samples for DataFile
*/
public interface Source {

    public String getName();
    public Source getSource();

    public int getNumChannels();
    public String getChannelName( int channelNo);

    public long getStart();
    public long getEnd();
    public void setStart( long sampleNum);
    public void setEnd( long sampleNum);

    public TapeParameters getTapeParameters();
    /**
     * Parameters can change along the tape, so they can be looked up by sample.
     */
    public TapeParameters getTapeParameters( long sampleNum);

    /**
     * Get the data length (in samples) from the file
     */
    public long getLength();

    public long getPosition();
    public void setPosition( long sampleNum);
    public void resetPosition();

    public long getLimit();
    public void setLimit( long sampleNum);
    public void resetLimit();
    public boolean atLimit();

    /**
     * advance() moves one sample; getSamples() then gives the values at the new position.
     */
    public void advance();

    /**
     * Callers must not assume the array is fresh, since some implementations return a reused
     * array.
     */
    public int[] getSamples();
    // Samples can have a level where 0 is current
    public int[] getSamples( int level);


        /**
         * Control MetaData for this Source
         */
    public int getFlags();
    public void close();

} // interface Source
