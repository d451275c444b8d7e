package com.daldetro.a7trk.decode;

/**
 * Progress watcher -- implemented as needed
 *
 * Also has the Throws StopException which is a special exception to tell
 * a long running process to stop, it is *NOT* a critical error.
 */
public interface ProgressWatcher {
    /**
     * Reports count out of max under a label. Throwing StopException asks the caller to abandon
     * its long-running work.
     */
    public abstract void reportProgress( String label, int count, int max) throws StopException;
    public abstract void reportProgress( int current) throws StopException ;
    /**
     * Called once the work ends, whether it completed or was stopped.
     */
    public abstract void finished();
    public abstract void setPlot( Plottable skewEval);
    public abstract void closeAll();
    
}
