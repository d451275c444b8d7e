package com.daldetro.a7trk.decode;

/**
    * interface for plottable data.
    */
public interface Plottable {

    // Data providers.
    public int getNumDatasets();


    /**
     * Names and data sets are indexed from 0 up to getNumDatasets()-1.
     */
    public String getDatasetName( int index);


    public int[] getDataset( int index);


    // Labels.
    public String getName();


    public String getXLabel();


    public String getYLabel();


    // Axis modes.
    public boolean isXLog();


    public boolean isYLog();

} // Plottable
