package com.daldetro.a7trk.decode;

/**
* Source of records/tracks/symbols/whatever for DataFile
*/
public interface MultiSource {
    /**
     * Get the DataFile attached to this MultiSource
     */
    public DataFile getDataFile();

    /**
     * Get the Source attached to this MultiSource
     */
    public Source getSource();

    /**
     * Calibrate this MultiSource.
     */
    public void calibrate( ProgressWatcher progressWatcher) throws Exception;

    /**
     * Calibrate this MultiSource from the viewpoint of the specified MultiSource.
     */
    public void calibrate( ProgressWatcher progressWatcher, MultiSource sourceSource) throws Exception;

    /**
     * Batch mark events in this MultiSource.
     */
    public void mark( ProgressWatcher progressWatcher) throws Exception;

    /**
     * Batch mark events in this MultiSource from the viewpoint of the specified MultiSource.
     */
    public void mark( ProgressWatcher progressWatcher, MultiSource sourceSource) throws Exception;

    /**
     * Batch evaluate data entities in this MultiSource
     */
    public void evaluate( ProgressWatcher progressWatcher) throws Exception;

    /**
     * Batch evaluate data entities in this MultiSource from the viewpoint of the specified MultiSource
     */
    public void evaluate( ProgressWatcher progressWatcher, MultiSource sourceSource) throws Exception;

    /**
     * Batch store this MultiSource.
     */
    public void write( ProgressWatcher progressWatcher) throws Exception;

    /**
     * Batch store this MultiSource from the viewpoint of the specified MultiSource.
     */
    public void write( ProgressWatcher progressWatcher, MultiSource sourceSource) throws Exception;

    /**
     * Information reporting hook
     */
    public void writeInfo() throws Exception;

    /**
     * Copy this MultiSource.
     */
    public MultiSource clone();

    /**
     * We're done with this MultiSource.
     */
    public void close();


    // Get/set position along with limits.
    /**
     * Get the start sample position.
     */
    public long getStart();


    /**
     * Get the ending sample position.
     */
    public long getEnd();


    /**
     * Set the start sample position.
     */
    public void setStart( long sampleNum);


    /**
     * Set the end sample position.
     */
    public void setEnd( long sampleNum);


    /**
     * Get the length of the samples file in samples.
     */
    public long getLength();


    /**
     * Set the (advanced) position in the source.
     */
    public void setPosition( long sampleNum);


    /**
     * Set the (advanced) position AND limit in the source.
     */
    public void setPosition( long sampleNum, long limit);


    /**
     * Get the (advanced) position in the source.
     */
    public long getPosition();


    /**
     * Advance the source one cycle.
     */
    public void advance();


    /**
     * Re-evaluate the entities (decoded data).
     */
    public void reEvaluate();


    /**
     * Get count of errors
     */
    public int getErrorCount();


    /**
     * Get count of potential errors in the data
     */
    public int getErrorTotal();


    /**
     * Get position of next error in the file
     */
    public long getNextError();


    // -------- Record stuff --------
    public boolean recordOriented();

    /** Get count of records */
    public int getNumRecords();


    /** Get record by number */
    public Record getRecord( int recordNum);


    /** Get the next record */
    public Record getNextRecord();


    /** Get the next record */
    public Record getNextRecord( long position);


    /** Get the next record */
    public Record getNextRecord( Record record);


    /** Get the current record or the one after it */
    public Record getRecord();


    /** Get the current record or the one after it */
    public Record getRecord( long position);


    /** Get the previous record */
    public Record getPreviousRecord();


    /** Get the previous record */
    public Record getPreviousRecord( long position);


    /** Get the previous record */
    public Record getPreviousRecord( Record record);


    /**
     * Activity queries for the current position.
     */
    public boolean hasActivity();


    public int getActivityCountHere();


    /**
     * Activity accumulated over a window around the current position.
     */
    public int getActivityLumpedHere();


    public int getActivityStatusHere();


    // -------- Data stuff --------
    public boolean hasData();

    /** The data value at the current position, if any */
    public int getDataHere();

    /** True if the data are still valid */
    public boolean isDataValidHere();
    
}
