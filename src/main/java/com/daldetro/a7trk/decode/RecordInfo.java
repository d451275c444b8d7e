package com.daldetro.a7trk.decode;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Holds the transitions of a single tape record and evaluates them into data rows.
 */
public class RecordInfo {

    /** Maximum transition level as integer scale */
    private final int Scale = 1000;
    
    /** Minimum density */
    private final int MinDensity = 500;
    
    /** Position of the start of the record */
    private long position;

    /** Cell transitions */
    private int transitions[] = null;

    /** Indication of missing transitions */
    private boolean transitionError[] = null;

    /** Response profile */
    private int profile[] = null;

    /** Lumped transitions for record */
    private int lumped[] = null;

    /** Read density quality */
    private int density[] = null;

    /** Record status */
    private int status[] = null;

    /** Data points: the data bits plus the data marker where a data point was detected, 0 if not */
    private int data[] = null;

    /** Parity of most rows, 0 even, 1 odd */
    private int goodParity = 0;

    /** Scope for searching for data points */
    private int start;
    private int finish;

    /** Data spacing */
    private int spacing;

    /** Arrays to evaluate data spacing */
    private int autocorr[] = null;
    
    /** Current length of data */
    private int index;
    
    /** Count of data points */
    private int dataCount;
    
    /** LRC present */
    private boolean hasLRC;

    /** Number of bits in transition word */
    private int nchannel;
    
    /** Data marker */
    private int datamark;
    
    /** Data bit mask */
    private int datamask;

    /** Parity of each value */
    private int parity[];

    /** Total number of bits read */
    private int bits;
    
    /** Total number of missing transitions */
    private int transitionErrorCount;
    
    /** Record quality - 0 = good */
    private int errors;
    
    /** Record fixups */
    private int fixups;
    
    /** Writer for logs */
    private java.io.BufferedWriter log = null;
    
    /** Serial number */
    private int logsn = 0;

    /**
     * Record information constructor
     * 
     * @param start - position of the start of the record
     * @param length - size of the transition buffer
     * @param nchannel - number of channels
     */
    public RecordInfo(long start, int length, int nchannel) {
        this.nchannel = nchannel;
        // The data marker is the bit just above the channel bits. Example: 7 channels give marker
        // 128 and mask 127.
        datamark = 1 << nchannel;
        datamask = (1 << nchannel) - 1;
        reset(start,length);
    }
    
    /**
     * Get record status value
     * 
     * @param i - position
     * @return the record status value: 0 no data, 1 or 3 alternating rows, 
     * 2 or 4 rows with errors, 5 LRC, 6 bad
     */
    public int getStatus(int i) {
        if (i < 0 || i >= index) return 0;
        return status[i];
    }
    
    /**
     * Set bit transition
     * 
     * @param i - the index to set for a one in a channel bit
     */
    public void setTransition(int i) {
        ++bits;
        // Transitions past the buffer are still counted in bits but are not stored.
        if(index < transitions.length) {
            int nVal = transitions[index];
            nVal |= 1<<i;
            transitions[index]=nVal;
        }
    }
    
    /**
     * Indicate that at least one transition is missing
     */
    public void missing() {
        // The index is not checked against the buffer, so this must be called only while index is
        // inside the transition buffer.
        transitionError[index] = true;
        ++transitionErrorCount;
    }
    
    /**
     * Get count of bits
     * 
     * @return the number of bits found in the current record
     */
    public int getBits() {
        return bits;
    }
    
    /**
     * Get the error count
     * 
     * @return the number of missing transitions found
     */
    public int getMissing() {
        return transitionErrorCount;
    }
    
    /**
     * Get count of valid transitions at a given index, as summed from all tracks
     * 
     * @param i - the position in the record
     * @return the number of ones in the transition
     */
    public int getCount(int i) {
        if (i < 0 || i >= index) return 0;
        int nCount = 0;
        if (transitions[i] != 0) {
            // The loop stops once the shift is past the highest set bit, so it counts the bits of
            // a positive word.
            for (int j = 0; (1 << j) <= transitions[i]; ++j) {
                if ((transitions[i] & (1 << j)) != 0) {
                    ++nCount;
                }
            }
        }
        return nCount;
    }
    
    /**
     * Get lumped transitions at a given index
     * @param i - the position in the record
     * @return the summed transitions
     */
    public int getLumped(int i) {
        if (i < 0 || i >= index) return 0;
        return lumped[i];
    }
    
    /**
     * Get the computed data spacing
     * @return data spacing
     */
    public int getSpacing() {
        return spacing;
    }
    
    /**
     * Determine if a data position is valid
     * 
     * @param i - the position in the record
     * @return true if a data point was detected at the specified position
     */
    public boolean isDataValid(int i) {
        if (i <= 0 || data == null || i >= index) return false;
        if ((data[i]&datamark)!= 0) return true;
        return false;
    }
    
    /**
     * Get the data bits at a given position.
     * 
     * @param i - the position in the record
     * @return the data, or 0 if not a valid data point at the position specified
     */
    public int getData(int i) {
        return getDataPoint(i)&datamask;
    }
    
    /**
     * Get the data point at a given position, including the data marker bit.
     * 
     * @param i - the position in the record
     * @return the data, or 0 if not a valid data point at the position specified
     */
    public int getDataPoint(int i) {
        if (i <= 0 || data == null || i >= index) return 0;
        return data[i];
    }
    
    /**
     * Get the computed data values, from forwards or backwards, skipping invalid data
     * 
     * @param invert - true to return the data in reverse order
     * @return the data point array
     */
    public byte[] getData(boolean invert) {
        int dataStart=0;
        int dataEnd=0;
        int inc=0;
        int pos;

        if (dataCount == 0) return null;
        // The LRC row is left out of the returned bytes.
        pos = hasLRC ? dataCount - 1 : dataCount;
        byte buffer[] = new byte[pos];
        if (invert) {
            dataStart = pos-1;
            dataEnd = 0;
            inc = -1;
        } else {
            dataStart = 0;
            dataEnd = pos-1;
            inc = 1;
        }
        for (pos = 0;;) {
            // Data rows with status above 4 (LRC or bad) are skipped, so the buffer is filled only
            // from rows kept as data.
            if (pos < data.length && (data[pos] == 0 || status[pos] > 4)) {
                ++pos;
                continue;
            }

            // The loop ends after exactly pos bytes. If fewer usable rows exist than dataCount, it
            // throws here.
            if (pos >= data.length) throw new Error("RecordInfo internal error, data count too large");
            buffer[dataStart] = (byte)(data[pos]&datamask);
            ++pos;
            if (dataStart == dataEnd) break;
            dataStart += inc;
        }
        return buffer;
    }
   
    /**
     * Get offset in tape where record starts
     * @return the start position of the record
     */
    public long getStart() {
    	return position;
    }
    
    /**
     * Get length of current record
     * @return the number of positions in the record
     */
    public int getLength() {
        return index;
    }
    
    /**
     * Get length of data in current record
     * @return the number of data elements
     */
    public int getDataCount() {
        return dataCount;
    }
    
    /**
     * Reset the record info for a new record
     * @param start - position of the start of the record
     * @param length - number of elements scanned for addition to current record
     */
    public void reset(long start, int length) {
    	position = start;
        if (transitions == null || transitions.length < length) {
            transitions = new int[length];
        }
        if (transitionError == null || transitionError.length < length) {
            transitionError = new boolean[length];
        }
        index = 0;
        errors = 0;
        fixups = 0;
        dataCount = 0;
        hasLRC = false;
        bits = 0;
        transitionErrorCount = 0;
        // Only the first entry is cleared. increment clears each later entry as it is reached.
        transitions[0] = 0;
        transitionError[0] = false;
    }
    
    /**
     * Increment to a new entry.
     */
    public void increment() {
        ++index;
        if (status != null && index < status.length) {
            status[index] = 0;
        }
        if (index < transitions.length) {
            transitions[index] = 0;
            transitionError[index] = false;
        }
    }
    
    /**
     * Get number of errors
     * 
     * @return the count of errors
     */
    public int getErrors() {
        return errors;
    }
    
    /**
     * Get number of fixups
     * 
     * @return the count of fixes made during evaluation
     */
    public int getFixups() {
        return fixups;
    }

    /**
     * Setup a profile
     * 
     * @param gather - half the width of the profile
     * 
     * The method sets up a pattern to be added around each transition when lumping
     */
    private void setupProfile(int gather) {
        // The profile is reused when the gather width has not changed.
        if (profile != null && profile.length == 2*gather) return;
        profile = new int[2 * gather];
        // The profile is a discrete bell shape. Example: gather 3 gives 9, 8, 6, 3, 1, 0. It falls
        // by i on the way out, then by 2*gather - i.
        profile[0] = gather * gather;
        for (int i = 1; i < gather; ++i) {
            profile[i] = profile[i - 1] - i;
        }
        for (int i = gather; i < 2 * gather; ++i) {
            profile[i] = profile[i - 1] - (2 * gather - i);
        }
    }

    /**
     * Given a position in a history array, add the profile at that position.
     * 
     * @param position - the position to add the start from. The position will 
     * be pointing at the centre of the profile.
     * @param strength - desired strength of the profile, should be in the 
     * range 0 to 1000.
     */
    private void addProfile(int position, int strength) {
        int i;
        // The strength is divided by the peak value before the profile is multiplied back in, so
        // the peak adds about the requested strength. Integer division drops the remainder, and a
        // strength below profile[0] adds nothing.
        strength = strength/profile[0];
        for (i = 0; i < profile.length; ++i) {
            if ((position - i) >= 0 && (position - i) < lumped.length) {
                lumped[position - i] += strength * profile[i];
            }
            if (i > 0 && (position + i) < lumped.length) {
                lumped[position + i] += strength * profile[i];
            }
        }
    }

    /**
     * Lump the transitions in the record, step one in record evaluation.
     * 
     * @param params - the Tape Parameters
     */
    private void lumpTransitions(TapeParameters params) {
        int i, j, k;
        int cycle = 4 * params.getGather();
        int history[] = new int[cycle];
        int transSum = 0;
        int histPos = 0;
        int temp = 0;

        // Set up a profile to match the shape of the transition graph
        setupProfile(params.getGather());

        // Now reset the look up table for history
        for (i = 0; i < history.length; ++i) {
            history[i] = 0;
        }

        // Clear the lumped transitions
        if (lumped == null || lumped.length < index) {
            lumped = new int[index];
        }
        for (i = 0; i < index; ++i) {
            lumped[i] = 0;
        }
        
        // The loop starts half a window early so that the running sum already covers a full window
        // of cycle positions, centred on i, when i reaches 0. Example: gather 3 gives cycle 12, so
        // i starts at -6.
        for (i = -cycle / 2; i < index; ++i) {
            if ((i + cycle / 2) < index && transitions[i + cycle / 2] != 0) {
                temp = 0;
                for (j = 0; (1 << j) <= transitions[i + cycle / 2]; ++j) {
                    if ((transitions[i + cycle / 2] & (1 << j)) != 0) {
                        ++temp;
                    }
                }
                // transSum is the running count of channel bits over the last cycle positions. The
                // value leaving the ring buffer is subtracted before the new one is added.
                transSum = transSum - history[histPos] + temp;
                history[histPos] = temp;
            } else {
                transSum = transSum - history[histPos];
                history[histPos] = 0;
            }
            ++histPos;
            if (histPos == cycle) {
                histPos = 0;
            }
            if (i >= 0) {
                // k is the slot written half a window ago, which is the history entry for position
                // i. Its share of the window total sets the profile strength, on a scale of 0 to
                // Scale.
                k = histPos - cycle/2;
                if (k < 0) {
                    k += cycle;
                }
                if (history[k] > 0) {
                    addProfile(i, (Scale * history[k]/transSum));
                }
            }
        }
    }

    /**
     * Nested class to generate a sorted list
     */
    private class SimpleSortedList {
        
        /** Space for sorted list */
        int list[];
        
        /** Current number of entries */
        int count;

        /**
         * Constructor, save enough space for items
         * @param items the maximum number of items
         */
        public SimpleSortedList(int items) {
            list = new int[items];
            count = 0;
        }
        
        /**
         * Add a new element to the sorted list
         * @param val the value to add to the sorted list
         */
        public void add(int val) {
            int pos;
            // This is an insertion sort. Each smaller value is moved down past larger ones, so the
            // list stays ascending.
            list[count] = val;
            for (pos = count - 1; pos >= 0; --pos) {
                if (val < list[pos]) {
                    list[pos+1] = list[pos];
                    list[pos] = val;
                }
            }
            ++count;
        }
        
        /**
         * Return the number of elements in the sorted list
         * @return the number of elements in the sorted list
         */
        public int getCount() {
            return count;
        }
        
        /**
         * Return the index'th value in the sorted list
         * @param index the index to return, 0 returns lowest value
         * @return the value
         */
        public int getKey(int index) {
            return list[index];
        }
    }

    /**
     * Evaluate data spacing, step two in record evaluation
     * 
     * @param params - the Tape Parameters
     */
    private void evaluateSpacing(TapeParameters params) {
        int i, j;

        /** Set initial values of recorded status */
        if (status == null || status.length < index) {
            status = new int[index];
        }
        if (data == null || data.length < index) {
            data = new int[index];
        }
        for (i = 0; i < index; ++i) {
            data[i] = 0;
        }

        /** Find the first and last transitions */
        for (start = 0; start < index && transitions[start] == 0; ++start)
			;
        finish = index - 1;
        while (finish > start && transitions[finish] == 0) {
            --finish;
        }
        start -= params.getGather();
        if (start < 0) {
            start = 0;
        }
        finish += params.getGather();
        if (finish > index) {
            finish = index;
        }

        /** Autocorrelate to get spacing */
        if (autocorr == null || autocorr.length < params.getMaxSpace()) {
            autocorr = new int[params.getMaxSpace()];
        }
        for (i = 0; i < autocorr.length; ++i) {
            int sum = 0;
            // Only about five maximum spacings from the first transition are correlated, which
            // keeps the cost bounded on long records.
            for (j = start; j < start + 5 * params.getMaxSpace() && j + i < index; ++j) {
                sum += lumped[j] * lumped[j + i];
            }
            autocorr[i] = sum;
        }
        // Each lag is smoothed with 1-2-1 weights over itself and the next two lags, which reduces
        // single-lag noise before peaks are searched for.
        for (i = 0; i < autocorr.length - 2; ++i) {
            autocorr[i] += 2 * autocorr[i + 1] + autocorr[i + 2];
        }
        // The search first skips the falling slope after lag 0, starting at the gather width, then
        // climbs to the next peak. The lag of that peak is taken as the data spacing.
        for (i = params.getGather(); i < autocorr.length - 2; ++i) {
            if (autocorr[i - 1] <= autocorr[i])
                break;
        }
        for (; i < autocorr.length - 2; ++i) {
            if (autocorr[i - 1] > autocorr[i])
                break;
        }
        spacing = i;
        // The scope is moved from a margin of gather width to a margin of half a spacing around
        // the first and last transitions.
        start = start + params.getGather() - spacing/2;
        if (start < 0) {
            start = 0;
        }

        finish = finish - params.getGather() + spacing/2;
        if (finish >= index) {
            finish = index - 1;
        }
    }
    
    /**
     * Evaluate transitions, step three in record evaluation
     * 
     * @param params - the Tape Parameters
     */
    private void evaluateTransitions(TapeParameters params) {
        int i, pos;
        for (i = start; i < finish;) {
            pos = i;

            /** First skip ahead to first digit */
            for (; i < finish && lumped[i] == 0; ++i)
				;
            /** Now search for local maxima */
            for (; i + 1 < finish && lumped[i] <= lumped[i + 1]; ++i)
                ;
            if (lumped[i] == 0) {
                break;
            }

            /** Mark the data */
            data[i] = datamark;

            /** Skip over digit */
            for (; i + 1 < finish && lumped[i] > 0 && lumped[i] >= lumped[i + 1]; ++i)
                ;

            // Check for end
            if (pos == i) {
                break;
            }

        }
    }
    
    /**
     * Merge data points that are too close together, step four in record evaluation
     * 
     * @param params - the Tape Parameters
     */
    private void evaluateDoubles(TapeParameters params) {
        int spacing = this.spacing;
        int i, last1, last2, last3, last4, last5, j;
        last1 = last2 = last3 = last4 = last5 = -1;
        i = start;
        while (i < finish) {
            if ((data[i] & datamark) != 0) {
                if (last1 != -1) {
                    SimpleSortedList list = new SimpleSortedList(5);
                    list.add(last2 - last1);
                    list.add(last3 - last2);
                    list.add(last4 - last3);
                    list.add(last5 - last4);
                    list.add(i - last5);
                    // The median of the last five gaps becomes the local spacing, so one bad gap
                    // does not distort it.
                    spacing = list.getKey(2);
                }
                // Look for data too close together
                j = 2 * spacing + params.getLowSpace()* spacing/100;
                // If three gaps fit within the threshold and the middle gap is shorter than its
                // two neighbours, the middle pair of points is taken as one data point that was
                // split in two.
                if (last2 > -1 && last5 - last2 < j && (last4 - last3) < (last3 - last2)
                        && (last4 - last3) < (last5 - last4)) {
                    // Replace the two close points by one at their midpoint
                    data[last3] = 0;
                    data[last4] = 0;
                    last4 = (last3 + last4) / 2;
                    data[last4] = datamark;
                    ++fixups;
                    last3 = last2;
                    last2 = last1;
                    last1 = -1;
                    // History is shifted back by one, and the same position i is checked again
                    // with last1 cleared.
                    if (last2 >= start) {
                        // Check the same position again with the shortened history
                        continue;
                    }
                }
                last1 = last2;
                last2 = last3;
                last3 = last4;
                last4 = last5;
                last5 = i;
            }
            ++i;
        }
    }
    
    /**
     * Try to split the data point at mid into two, using the first and last 
     * transitions within its lumped peak.
     * 
     * @param start - the previous data point
     * @param mid - the data point to split
     * @param end - the next data point
     * @return true if the split was made: the mid data point has been deleted 
     * and the two outlying transitions have been marked as data.
     */
    private boolean attemptSplit(int start, int mid, int end) {
        int begin;
        int finish;
        int i;
        int value1 = -1;
        int value2 = -1;

        // Find the extent of the lumped peak around the mid point
        begin = mid - 1;
        finish = mid + 1;
        for (; begin > start && lumped[begin] > 0; --begin) 
			;
        // The split is rejected if the peak runs into a neighbouring data point, because the peak
        // could not be told apart from that neighbour.
        if (begin == start) return false;
        for (; finish < end && lumped[finish] > 0; ++finish) 
		  ;
        if (finish == end) return false; 
        for (i = begin + 1; i < finish; ++i) {
            if (transitions[i] != 0) {
                if (value1 == -1) {
                    value1 = i;
                } else {
                    value2 = i;
                }
            }
        }
        // At least two transition positions inside the peak are needed. The first and last of them
        // become the two new points.
        if (value2 == -1) {
            return false;
        }
        data[mid] = 0;
        data[value1] = datamark;
        data[value2] = datamark;
        ++fixups;
        return true;
    }
    
    /**
     * Split data points that are too far apart
     * 
     * @param params - the Tape Parameters
     */
    private void evaluateSplits(TapeParameters params) {
        // Gaps longer than spacing plus highSpace percent count as too far apart.
        int threshold = spacing + params.getHighSpace() * spacing / 100;
        int last1, last2, last3;
        last1 = last2 = last3 = -1;
        int i;
        for (i = start; i < finish; ++i) {
            if ((data[i] & datamark) == 0) {
                continue;
            }
            /** Now test */
            if (last1 == -1) {
                last1 = last2;
                last2 = last3;
                last3 = i;
                continue;
            }
            // before tests the gap around last2 and after tests the gap around last3. If both
            // exceed the threshold, only the wider gap is split. If the two are equal, neither is.
            boolean before = last3 - last1 > threshold;
            boolean after = i - last2 > threshold;
            if (before && after) {
                before = last3 - last1 > i - last2;
                after = i - last2 > last3 - last1;
            }
            if (before && attemptSplit(last1, last2, last3)) {
                // After a split, the stale middle entries are cleared so that the deleted point is
                // not used in the next comparisons.
                last2 = -1;
            }
            if (after && attemptSplit(last2, last3, i)) {
                last2 = -1;
                last3 = -1;
            }
            last1 = last2;
            last2 = last3;
            last3 = i;
        }
    }
    
    /**
     * Fill in gaps in the data, step five in record evaluation
     * 
     * @param params - the Tape Parameters
     */
    private void evaluateGaps(TapeParameters params) {
        // This threshold is only highSpace percent of the spacing, not spacing plus that margin. A
        // filled point is placed one spacing after the last detection, and a fixup is counted only
        // when a lumped signal exists there.
        int threshold = params.getHighSpace()*spacing/100;
        int lastDetect;
        int i;
        // The loop stops at finish if no point is marked. The data index is read before the bound
        // is checked.
        for (lastDetect = start; (data[lastDetect] & datamark) == 0 && lastDetect < finish; ++lastDetect) {
        }
        for (i = lastDetect + 1; i < finish; ++i) {
            if ((data[i] & datamark) != 0) {
                lastDetect = i;
            } else if (i - lastDetect > threshold) {
                /** Fill in what looks like a gap */
                lastDetect += spacing;
                data[lastDetect] = datamark;
                if (lumped[lastDetect] > 0) {
                    ++fixups;
                }
            }
        }
    }
    
    /**
     * Assign row status, step six in record evaluation
     * 
     * @param params - the Tape Parameters
     */
    private void evaluateStatus(TapeParameters params) {
        int i, j;
        int current = 0; // this is the overall state
        int minimum = 0; // minimum so far
        int search = 0; // position of the minimum

        /** Initialise status to zero (invalid) */
        for (i = 0; i < index; ++i) {
            status[i] = 0;
        }

        // Now the marked transitions can be used to generate clean input
        minimum = lumped[search = start];
        // search follows the lowest lumped point since the previous row, so that a row's status
        // does not spread back past the valley between rows.
        for (i = search; i < finish; ++i) {
            if (lumped[i] <= minimum) {
                minimum = lumped[i];
                search = i;
            }
            if ((data[i] & datamark) == 0)
                continue;
            // Rows alternate between status 1 and 3, because current toggles between 0 and 2.
            // Adding 1 later marks a row as bad (2 or 4), so neighbouring rows always differ.
            status[i] = 1 + current;
            if (i + 1 < index) {
                status[i + 1] = 1 + current;
            }
            if (i - 1 >= search) {
                status[i - 1] = 1 + current;
            }
            for (j = 1; i + j < index && lumped[i + j] > 0; ++j) {
                status[i + j] = 1 + current;
            }
            for (j = 1; i - j >= search && lumped[i - j] > 0; ++j) {
                status[i - j] = 1 + current;
            }
            // Toggle the current status
            current = 2 - current;
            // The valley search starts again just after this data point.
            minimum = lumped[search = i + 1];
        }
        for (i = 0; i < index; ++i) {
            if (status[i] != 0 || lumped[i] == 0) {
                continue;
            }
            // Any run of lumped signal left without a row is marked 6, bad, and counts as one
            // error per run.
            for (; status[i] == 0 && lumped[i] != 0; ++i) {
                status[i] = 6;
            }
            ++errors;
        }
    }
    
    /**
     * Evaluate LRC
     * 
     * @param forward - true if the LRC is looked for at the end of the record
     * @param end - true if LRC rows are marked as LRC, and a missing LRC is 
     * not counted as an error
     */
    public void evaluateLRC(boolean forward, boolean end) {
        int i, j, k, first, last, prevLast, current;
        int count = 0;
        
        first = last = prevLast = -1;
        hasLRC = false;
        for (i = 0; i < index; ++i) {
            if ((data[i] & datamark) == 0) continue;
            ++count;
            if (first == -1) {
                first = i;
            }
            prevLast = last;
            last = i;
        }
        /** Blank out the last row if it has no bits set */
        if (last != -1 && data[last] == datamark) {
            data[last] = 0;
            --count;
            --dataCount;
            last = prevLast;
        }
        
        if (count > 2) {
            if (forward) {
                i = 0;
                j = last-1;
                if (count > 4) {
                    // The two data rows before the last are checked. If both are empty, the last
                    // row is taken as an LRC that follows blank rows.
                    for (k = 0; k < 2 && j > 0; --j) {
                        if ((data[j] & datamark) == 0) continue;
                        ++k;
                        if (data[j] == datamark) {
                            ++i;
                        }
                    }
                }
                if (i == 2) {
                    /** LRC found after empty rows */
                    --count;
                    current=last;
                    hasLRC = true;
                    // Skip back over this record
                    for (; status[last-1]==status[last];--last);
                    // Blank out the empty rows before it
                    for (i=4; i>0; --last) {
                        if ((data[last] & datamark) == 0) continue;
                        if (data[last] != datamark) break;
                        data[last] = 0;
                        --dataCount;
                        --count;
                        --i;
                    }
                } else {
                    current=index-1;
                }
            } else {
                i = 0;
                j = first+1;
                if (count > 4) {
                    for (k = 0; k < 2 && j < index; ++j) {
                        if ((data[j] & datamark) == 0) continue;
                        ++k;
                        if (data[j] == datamark) {
                            ++i;
                        }
                    }
                }
                if (i==2) {
                    /** LRC found before empty rows */
                    --count;
                    current=first;
                    hasLRC = true;
                    // Skip forward over this record
                    for (; status[first+1]==status[first];++first);
                    // Blank out the empty rows after it
                    for (i=4; i>0; ++first) {
                        if ((data[first] & datamark) == 0) continue;
                        if (data[first] != datamark) break;
                        data[first] = 0;
                        --dataCount;
                        --count;
                        --i;
                    }
                } else {
                    current=0;
                }
            }
        } else if (count == 2) {
            /** Suggests a shorter data row than it really is */
            hasLRC = true;
            spacing /= 4;
            if (forward) {
                current = last;
            } else {
                current = first;
            }
        } else {
            // One row or none cannot be a valid record. The row is marked bad and the data count
            // is cleared.
            if (first >= 0) {
                // Update error
                for (errors = 1, i = first; i < status.length && status[i] != 0; ++i) {
                    status[i] = 6;
                }
                data[first] = 0;
            }
            dataCount = 0;
            return;
        }
        if (hasLRC) {
            /** Mark the whole LRC row */
            k = status[current];
            for (; current > 0 && status[current] == k; --current) 
                ;
            for (++current; current < status.length && status[current] == k; ++current) {
                if (end) {
                    status[current] = 5;
                } else {
                    status[current] = 6;
                }
            }
        } else if (!end) {
            ++errors;
        }
    }
    
    /**
     * Adjustments for missing transitions.
     */
    public void evaluateMissing() {
        int i,j,s;
        for (i = 0; i < index; ++i) {
            if (transitionError[i] && (status[i] == 1 || status[i] == 3)) {
                // The whole row is found by its shared status. Incrementing the status turns a
                // good row (1 or 3) into a row with errors (2 or 4).
                for (j = i, s = status[i]; j > 0 && status[j-1] == s; --j)
                    ;
                for (; j < status.length && status[j] == s; ++j)
                    ++status[j];
                ++errors;
            }
        }
    }
    
    /** 
     * Set up the parity matrix
     */
    public void setupParity() {
    	int v, val, b, i, j;
        // The parity table covers every channel bit pattern. Example: 7 channels give 128 entries.
        v = (1 << nchannel);
    	if (parity != null && parity.length >= v) return;
        parity = new int[v];
        for (i = 0; i < v; ++i) {
            b = i;
            // Count set bits in b
            for (val = 0, j = 1; j < v; j <<= 1) {
                if ((b & j) != 0) {
                    ++val;
                }
            }
            parity[i] = val & 1;
        }
    }
    
    /**
     * Evaluate parity to tidy up data
     */
    public void evaluateParity() {
        int evenCount = 0;
        int oddCount = 0;
        int i,j,s,v;
        setupParity();
        for (i = 1; i < index - 1; ++i) {
            v = data[i]&datamask;
            if ((data[i] & datamark) == 0) continue;
            if (parity[v] > 0) {
                ++oddCount;
            } else {
                ++evenCount;
            }
        }
        // The majority parity of the marked rows is taken as correct. A tie counts as odd.
        goodParity = (evenCount > oddCount) ? 0 : 1;

        /** Match rows and set parity errors */
        for (i = 1; i < index - 1; ++i) {
            if ((data[i] & datamark) == 0) continue;
            if (status[i] != 1 && status[i] != 3) continue;
            v = data[i]&datamask;
            // A row with no data bits is treated as a parity error, whatever its parity.
            if (v == 0 || parity[v] != goodParity) {
                // Update error
                for (j = i, s = status[i]; j > 0 && status[j-1] == s; --j)
                    ;
                for (; j < status.length && status[j] == s; ++j)
                    ++status[j];
                ++errors;
            }
        }
    }
    
    /**
     * Evaluate data, pick out the data and the missing transitions
     */
    public void evaluateData() {
        int forward = -1;
        int merge = 0;
        int i;
        for (i = 1; i < index; ++i) {
            // A row ends where status changes. Its transitions are ORed into one value, which is
            // stored at the last marked data point of that row. The final index also closes a row,
            // but the transitions at that index are not included.
            if (status[i-1] != status[i] || i == index-1) {
                if (forward != -1) {
                    data[forward] = merge|datamark;
                    ++dataCount;
                }
                forward = -1;
                merge = 0;
            }
            // A bit that is already in the merged value means a channel made a second transition
            // in the same row, so that position is counted as a missing-transition error.
            if ((merge&transitions[i]) != 0 && !transitionError[i]) {
                transitionError[i] = true;
                ++transitionErrorCount;
            }
            merge |= transitions[i];
            if ((data[i] & datamark) != 0) {
                forward=i;
            }
        }
    }

    /**
     * Adjust data boundaries
     */
    private boolean adjustBoundaries() {
        int i, j, k, l, e, last;
        boolean adjust = false;
        for (i = 0, last=-1; i < index; ++i) {
            if ((data[i] & datamark) == 0) continue;
            if (last < 0) {
                // No previous row yet
            } else if (parity[data[last] & datamask]==goodParity) {
                // If either row has good parity, do not touch boundary
            } else if (parity[data[i] & datamask]==goodParity) {
                // If either row has good parity, do not touch boundary
            } else if (status[k = (last+i)/2] == 0) {
                // Don't attempt to adjust in missing data
            } else {
                // Work outwards from centre to find new candidate
                j=1;
                e=i;
                // The search moves toward the row that does not own the midpoint, and stops at the
                // boundary of the midpoint's status run.
                if (status[k] == status[i]) {
                    j=-1;
                    e=last;
                    k=(last+i+1)/2;
                }
                for (l=k+j; status[l]==status[k]; l+=j) 
                    ;
                for (l-=j;l!=k-j && transitions[l]==0; l-=j)
                    ;
                if (transitions[l]!=0 && 
                    (data[last]&data[i]&transitions[l])==0 && 
                    parity[transitions[l]] == 1) {
                    // Adjust boundary
                    data[last] ^= transitions[l];
                    data[i] ^= transitions[l];
                    for(; l!=e; l+=j) {
                    	status[l] = status[e];
                    }
                    ++fixups;
                    adjust = true;
                }
            }
            last = i;
        }
        // After an adjustment, error states are cleared so that evaluateMissing and evaluateParity
        // can mark them again from scratch.
        if (adjust) {
            // Swap status 2&4 to 1&3
            for (i = 0; i < index; ++i) {
                if (status[i] == 2)
                    status[i] = 1;
                if (status[i] == 4)
                    status[i] = 3;
            }
        }
        return(adjust);
    }
    
    /**
     * For each channel, this returns the rounded mean distance from a row's data point to that
     * channel's last transition, with the sign negated. Only rows without errors are used.
     * Example: offsets totalling 7 over 2 rows give -4.
     */
    public int[] skewOffset() {
        int current = -1;
        int dataPos = 0;
        int i;
        int j;
        final int size = nchannel;
        int lastTransition[] = new int[size];
        int offsetTotal[] = new int[size];
        int offsetCount[] = new int[size];
        for (i = 0; i < size; ++i) {
            offsetTotal[i] = 0;
            offsetCount[i] = 0;
        }
        for (i = 0; i < index; ++i) {
            if (status[i] != 0 && status[i] != current) {
                current = status[i];
                for (j = 0; j < size; ++j) {
                    lastTransition[j] = 0;
                }
                dataPos = 0;
            }
            if ((data[i] & datamark) != 0) {
                dataPos = i;
            }
            if (transitions[i] != 0) {
                for (j = 0; j < size; ++j) {
                    if ((transitions[i] & (1 << j)) != 0) {
                        lastTransition[j] = i;
                    }
                }
            }
            if (current != 0 && (i + 1 == index || status[i + 1] != current)) {
                // End of a row
                if (dataPos != 0 && (current & 1) != 0) {
                    // Row without errors
                    for (j = 0; j < size; ++j) {
                        if (lastTransition[j] != 0) {
                            offsetTotal[j] += lastTransition[j] - dataPos;
                            ++offsetCount[j];
                        }
                    }
                }
                current = 0;
            }
        }

        for (i = 0; i < size; ++i) {
            if (offsetCount[i] > 0) {
                // The rounding direction follows the sign of the total, so halves are rounded away
                // from zero before negation.
                if (offsetTotal[i] >= 0)
                    lastTransition[i] = -(offsetTotal[i] + offsetCount[i] / 2) / offsetCount[i];
                else
                    lastTransition[i] = -(offsetTotal[i] - offsetCount[i] / 2) / offsetCount[i];
            } else {
                lastTransition[i] = 0;
            }
        }
        return lastTransition;
    }
    
    /**
     * Writes one line per row with each channel's offset from the data point. Rows with errors are
     * shown with "*". The skew line reads seven entries, so it needs at least seven channels.
     */
    private void logResults() throws IOException {
        ++logsn;
        final int size = nchannel;
        int i, j;
        int current = -1;
        int dataPos = 0;
        String s;
        int offsetTotal[] = new int[size];
        for (i = 0; i < index; ++i) {
            if (status[i] != 0 && status[i] != current) {
                current = status[i];
                for (j = 0; j < size; ++j) {
                    offsetTotal[j] = 0;
                }
                dataPos = 0;
            }
            if ((data[i] & datamark) != 0) {
                dataPos = i;
            }
            if (transitions[i] != 0) {
                for (j = 0; j < size; ++j) {
                    if ((transitions[i] & (1 << j)) != 0) {
                        offsetTotal[j] = i;
                    }
                }
            }
            if (current == 0 || (i + 1 != index && status[i + 1] == current)) {
                continue;
            }
            // End of a row
            if (dataPos == 0) {
                log.write(i + "." + logsn + ": No data");
                log.newLine();
            } else {
                s = "" + dataPos + "." + logsn;
                if ((current & 1) != 0) {
                    // Row without errors
                    s += ": ";
                } else {
                    s += "* ";
                }
                for (j = 0; j < size; ++j) {
                    if (offsetTotal[j] != 0) {
                        int diff = offsetTotal[j] - dataPos;
                        if (diff > 0) {
                            s += " +" + diff;
                        } else if (diff == 0) {
                            s += "  0";
                        } else {
                            s += " " + diff;
                        }
                    } else {
                        s += "  ="; // no transition on this channel
                    }
                }
                log.write(s);
                log.newLine();
            }
            current = 0;
        }
        log.flush();
        int skew[] = skewOffset();
        // Indexes 0 to 6 are read directly, so fewer than seven channels would throw here.
        log.write("skew offset " + skew[0] + " " + skew[1] + " " + skew[2] + " " + skew[3] + " " + skew[4] + " "
                + skew[5] + " " + skew[6]);
        log.newLine();
        log.flush();
    }

    /**
     * Order matters: spacing comes from lumped values, data points from spacing, status from data
     * points, and parity, LRC and boundary fixes all read status. If the spacing is not wider than
     * the gather width, the record is left with no data points and dataCount stays 0.
     */
    public void evaluate(TapeParameters params, boolean forward, boolean end) {
        // Transitions past the buffer were never stored by setTransition, so the length is capped
        // at the buffer size before any array is indexed by it.
        if (index > transitions.length) {
            index = transitions.length;
        }
        int lastErrors = errors = 0;
        int lrcErrors;
        fixups = 0;
        dataCount = 0;
        lumpTransitions(params);
        evaluateSpacing(params);
        if (spacing > params.getGather()) {
            evaluateTransitions(params);
            evaluateDoubles(params);
            evaluateGaps(params);
            evaluateStatus(params);
            evaluateData();
            evaluateMissing();
            // Check for the LRC, keeping the count of errors it adds
            lastErrors = errors;
            evaluateLRC(forward, end);
            lrcErrors = errors - lastErrors;
            // Now evaluate parity within the data
            evaluateParity();
            // Try to correct boundaries
            if (errors > 1 && dataCount > 2 && adjustBoundaries()) {
                // Recount the errors after the adjustment
                errors = lrcErrors;
                evaluateMissing();
                evaluateParity();
            }
        }
        if (log != null) {
            try {
                logResults();
            } catch (java.io.IOException io) {
                System.err.println(io);
            }
        }
    }
}
