package com.daldetro.a7trk.decode;

import java.util.ArrayList;

/**
 * TapeParametersList defines a list of non-overlapping TapeParameters.
 */
public class TapeParametersList {

    /**
     * Regions may nest but never partly overlap; the first entry is treated as the outermost
     * region in lookups.
     */
    private ArrayList<TapeParameters> tpl = new ArrayList<>();
    private int nchannel;

    /**
     * Get number of TapeParameters objects
     * @return the count
     */
    public int getCount() {
        return tpl.size();
    }

    /**
     * Get i'th TapeParameters object
     * @param i index
     * @return the i'th object
     */
    public TapeParameters get(int i) {
        return tpl.get(i);
    }

    /**
     * Standard constructor
     * @param nchannel the number of channels
     */
    public TapeParametersList(int nchannel) {
        this.nchannel = nchannel;
    }

    /**
     * Invalidate working information held by the list
     */
    public void invalidate() {
        // An empty range (high < low) marks a cache slot as free.
        lowEdge1 = 0;
        highEdge1 = -1;
        lowEdge2 = 0;
        highEdge2 = -1;
    }

    /**
     * Add a new TapeParameters
     * @param start start of new region
     * @param end end of new region
     * @return the new TapeParameters
     * @throws Exception if start/end overlaps any other
     */
    public TapeParameters add(long start, long end) throws Exception {

        TapeParameters parent = null;

        for (int i = 0; i < tpl.size(); i++) {
            TapeParameters t = get(i);
            // The containing region with the tightest bounds seen so far becomes the parent.
            if ((t.getStart() <= start) && (t.getEnd() >= end)) {
                if ((parent == null) || ((parent.getStart() <= t.getStart()) &&
                        (parent.getEnd() >= t.getEnd()))) {
                    parent = t;
                }
            } else if (((t.getStart() <= start) && (t.getEnd() > start)) ||
                    ((t.getStart() < end) && (t.getEnd() >= end))) {
                // A partial overlap with any region is rejected; touching at a single end sample
                // is allowed.
                throw new Exception("Overlapping start and end of TapeParameters");
            }
        }

        TapeParameters newp = new TapeParameters(nchannel, start, end, parent, this);
        tpl.add(newp);
        invalidate();
        return newp;
        
    }
    
    /**
     * Remove a TapeParameters
     * @param t the TapeParameters to remove
     */
    public void remove(TapeParameters t) {
        TapeParameters parent = t.getParent();
        if (parent != null) {
            // Index 0 is skipped, since it is never a child. Children of the removed region are
            // re-attached to its parent so the nesting stays intact.
            for(int i = 1; i < getCount(); i++) {
                if (get(i).getParent() == t) {
                    get(i).setParent(parent);
                }
            }
            // A region without a parent is never removed.
            tpl.remove(t);
            invalidate();
        }
    }
        
    /**
     * Remove all TapeParameters
     */
    public void clear() {
        tpl.clear();
    }
    
    // two cached ranges [lowEdge, highEdge) and the index of their TapeParameters
    private int current1 = 0;
    private long lowEdge1 = 0;
    private long highEdge1 = -1;

    private int current2 = 0;
    private long lowEdge2 = 0;
    private long highEdge2 = -1;

    /**
     * Get TapeParameters for a particular position
     * @param pos position in interlaced samples
     * @return the best TapeParameters for this position
     */
    public TapeParameters getTapeParameters(long pos) {
 
        // Two cached ranges let a sequential scan cross a region boundary without repeating the
        // full search.
        if ((pos >= lowEdge1) && (pos < highEdge1)) return get(current1);

        if ((pos >= lowEdge2) && (pos < highEdge2)) return get(current2);

        TapeParameters best = get(0);

        // Positions outside the first region fall back to it without being cached.
        if ((pos < best.getStart()) || (pos > best.getEnd())) return best;
        
        long s = best.getStart();
        long e = best.getEnd();
        int j = 0;

        // Finds the innermost region holding pos while narrowing [s, e] to the span where that
        // answer does not change.
        for(int i = 1; i < tpl.size(); i++) {
            TapeParameters t = get(i);
            if ((t.getStart() <= pos) && (t.getEnd() >= pos)) {
                if ((best.getStart() <= t.getStart()) &&
                        (best.getEnd() >= t.getEnd())) {
                    best = t;
                    j = i;
                    if (best.getStart() > s) s = best.getStart();
                    if (best.getEnd() < e) e = best.getEnd();
                } 
            } else if ((t.getEnd() < pos) && (t.getEnd() >= s)) {
                // A sibling ending before pos moves the lower edge of the cached range past its end.
                s = t.getEnd() + 1;
            } else if ((t.getStart() > pos) && (t.getStart() < e)) {
                e = t.getStart();
            }
        }
        
        if (highEdge1 < lowEdge1) {
            lowEdge1 = s;
            highEdge1 = e;
            current1 = j;
        } else if (highEdge2 < lowEdge2) {
            lowEdge2 = s;
            highEdge2 = e;
            current2 = j;
        } else if (s == highEdge1) {
            lowEdge2 = s;
            highEdge2 = e;
            current2 = j;
        } else if (s == highEdge2) {
            lowEdge1 = s;
            highEdge1 = e;
            current1 = j;
        } else {
            lowEdge2 = s;
            highEdge2 = e;
            current2 = j;
        }
        
        return best;

    }

}
