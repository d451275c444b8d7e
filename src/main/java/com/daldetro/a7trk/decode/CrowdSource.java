/*
 * Delays a source chain by a window of crowd samples and, for each channel, shifts each output
 * sample by up to two positions toward or away from nearby transitions. A transition is a nonzero
 * value that differs from the one before it. A ring buffer keeps, for each recent step, the output
 * at level 0 and the raw samples of every level of the wrapped chain above it. advance fills the
 * newest slot, writes the output for the slot crowd steps back, and updates the per-channel
 * transition counts and distances; getSamples and getPosition both refer to that delayed slot.
 * When crowd is not positive, every call passes straight through to the wrapped source.
 */
package com.daldetro.a7trk.decode;

import java.io.BufferedWriter;
import java.io.IOException;

public class CrowdSource implements Source {

	private final String Name = "Cr";
	private Source source;
	private long lastPosition = 0;
	private long limit = 0;
	private int nchannel = 0;
	private int nlevel = 0;
	private int[][][] history;
	private int historyIndex;
	private int crowd;
	private int setup;

	/**
	 * For each channel, tcount counts the transitions in the window, and before and after are
	 * distances in samples that choose the shift; a value of crowd or more contributes no shift.
	 */
	private int[] tcount, before, after;
	private BufferedWriter log = null;
	private int setsn = 0;
	
	public CrowdSource(Source source) {
		this.source = source;
		if (this.source == null)
			throw new Error("CrowdSource has no source");
		limit = source.getEnd();
		nchannel = source.getNumChannels();
		
		tcount = new int[nchannel];
		before = new int[nchannel];
		after = new int[nchannel];
		for (int i = 0; i < nchannel; i++) {
			tcount[i] = 0;
			before[i] = 0;
			after[i] = 0;
		}
		
		// Level 0 is this stage's output, and one more level is added for each source down the
		// chain, so a chain of two sources gives three levels.
		nlevel = 1;
		Source s = this.source;
		while(s != null) {
			++nlevel;
			s = s.getSource();
		}
		checkParameters(0);
	}
	
	/**
	 * Check that required size of history is sufficient
	 */
	private void checkParameters(long position) {
		crowd = getTapeParameters(position).getCrowd();
		if (crowd > 0) {
			int size = crowd + 5;
			// A buffer that is already large enough is kept, but historyIndex is always reset, so
			// the caller must reload the history afterwards, as setPosition does.
			if (history == null || history.length < size) {
				// Set up history (have to recreate for parameters change)
				history = new int[size][][];
				for (int i = 0; i < history.length; i++) {
					history[i] = new int[nlevel][];
					for (int j = 0; j < nlevel; j++) {
						history[i][j] = new int[nchannel];
						for (int k = 0; k < nchannel; k++) {
							history[i][j][k] = 0;
						}
					}
				}
			}
		}
		historyIndex = 0;
	}
	
	public TapeParameters getTapeParameters() {
		return getTapeParameters(getPosition());
	}
	
	public TapeParameters getTapeParameters(long position) {
		return source.getTapeParameters(position);
	}
	
	/**
	 * Get name of object
	 */
	public String getName() {
		return Name;
	}

	public Source getSource() {
		return source;
	}

	public int getNumChannels() {
		return source.getNumChannels();
	}

	public String getChannelName(int i) {
		return source.getChannelName(i);
	}

	public long getStart() {
		return source.getStart();
	}

	public long getEnd() {
		return source.getEnd();
	}

	public void setStart(long start) {
		source.setStart(start);
	}

	public void setEnd(long end) {
		source.setEnd(end);
	}

	public long getLength() {
		return source.getLength();
	}

	public long getPosition() {
		// Output lags the source by the crowd window
		if (crowd > 0)
			return source.getPosition() - crowd - 1;
		return source.getPosition();
	}

	/**
	 * Set data source position
	 */
	public void setPosition(long position) {
		if(log != null) {
			try {
				log.write(position+". Set "+(++setsn));
				log.newLine();
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		checkParameters(position);
		lastPosition = position;
		if (crowd > 0) {
			// Starting crowd samples early and advancing until getPosition reaches the target
			// takes crowd+1 advances, which fills the window before the first output is read;
			// setting before and after to crowd+1 keeps f at zero until real transitions are seen.
			source.setPosition(position - crowd);
			// Preload history
			for (int j = 0; j < nchannel; j++) {
				tcount[j] = 0;
				before[j] = crowd+1;
				after[j] = crowd+1;
				for (int i = 0; i < history[0].length; i++) {
					for (int k = 0; k < history.length; k++) {
						history[k][i][j] = 0;
					}
				}
			}
			// setup skips the check for transitions leaving the window and counts down by one on
			// each advance.
			setup = crowd;
			while(getPosition() < position) advance();
		} else {
			source.setPosition(position);
		}
	}

	/**
	 * Reset source position
	 */
	public void resetPosition() {
		setPosition(lastPosition);
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public void resetLimit() {
		limit = source.getEnd();
	}

	public boolean atLimit() {
		return getPosition() >= limit;
	}

	/**
	 * Get next set of samples (get called with advance of 1 sample)
	 */
	public void advance() {
		if (crowd > 0) {
			// First store raw data in history - leaving a gap for level 0
			for (int i = 1; i < nlevel; i++) {
				int[] samples = source.getSamples(i - 1);
				for (int j = 0; j < nchannel; j++) {
					history[historyIndex][i][j] = samples[j];
				}
			}
			
			int p, f = 0, ix;
			for (int j = 0; j < nchannel; j++) {
				// ix is the output slot, and f picks a neighbour up to two slots away; for
				// example, with crowd 8, before 3 and after 9, f becomes +2, so the output copies
				// the raw value from two slots newer.
				ix = historyIndex - crowd;
				if(ix < 0) ix += history.length;
				f = 0;
				if(before[j] < crowd) {
					f += 1;
					if(before[j] < crowd/2) f+= 1;
				}
				if(after[j] < crowd) {
					f -= 1;
					if(after[j] < crowd/2) f-= 1;
				}
				p = ix + f;
				if(p < 0) p += history.length;
				else if(p >= history.length) p -= history.length;
				history[ix][0][j] = history[p][1][j];

				
			    // p is the slot leaving the transition window; if it held a transition, the next
			    // transition is searched for ahead of it, and the search stops at the newest slot.
			    p = historyIndex - crowd - 3;
			    if(p < 0) p += history.length;
			    ix = p - 1;
			    if(ix < 0) ix += history.length;
			    if(setup > 0) {
			    	if(j == nchannel-1) setup--;
			    } else if(history[p][1][j] != 0 && history[p][1][j] != history[ix][1][j]) {
			    	--tcount[j];
			    	before[j] = after[j];
			    	if(tcount[j] > 1) {
			    		ix = p + after[j];
			    		after[j] = 1;
			    		while(true) {
			    			if(++ix >= history.length) ix -= history.length;
			    			if(ix == historyIndex) {
			    				tcount[j] = 1;
			    				break;
			    			}
			    			p = ix - 1;
			    			if(p < 0) p += history.length;
			    			if(history[ix][1][j] == 0 || history[ix][1][j] == history[p][1][j]) {
				    			++after[j];
			    			} else {
			    				break;
			    			}
			    		}
			    	} else if(tcount[j] == 1) {
			    		after[j] = crowd + 3 - after[j];
			    	} else {
			    		after[j] = crowd + 3;
			    	}
			    }
			    
			    p = historyIndex;
			    ix = historyIndex - 1;
			    if(ix < 0) ix += history.length;
			    // A new transition at the newest slot is counted, and while it is the only one in
			    // the window, after grows by one on each step.
			    if(history[p][1][j] != 0 && history[p][1][j] != history[ix][1][j]) {
			    	++tcount[j];
			    	if(tcount[j] == 1) after[j] = 1;			    	
			    } else {
			    	if(tcount[j] == 1) ++after[j]; 			    	
			    }
			}
			if(log != null) {
				try {
					log.write(getPosition()+"."+setsn+(setup > 0 ? "* " : "  ")+before[6]+" "+after[6]+" "+tcount[6]+" "+f+": "+getSamples(0)[6]+" "+getSamples(1)[6]+" "+getSamples(2)[6]+" "+getSamples(3)[6]+" "+getSamples(4)[6]+"   ");
					log.newLine();
					log.flush();
				} catch (IOException e) {
					System.err.println(e);
				}
			}

			// Update index into history
			historyIndex++;

			if (historyIndex == history.length)
				historyIndex = 0;
		}
		
		source.advance();
	}

	/**
	 * Get previous current sample
	 */
	public int[] getSamples() {
		return getSamples(0);
	}

	/**
	 * With a crowd window, the stored row itself is returned, so its contents change once the ring
	 * wraps back to that slot.
	 */
	public int[] getSamples(int level) {
		if(crowd > 0) {
			int p = historyIndex - crowd - 1;
			if(p < 0) p += history.length;
			return history[p][level];
		} else {
			if (level == 0)
				return source.getSamples();
			return source.getSamples(level - 1);
		}
	}

	public int getFlags() {
		return source.getFlags();
	}

	/**
	 * Close source
	 */
	public void close() {
		if (source != null)
			source.close();
		source = null;
	}

}
