package com.daldetro.a7trk.decode;

public class BaselineSource implements Source {

	private final String Name = "Base";
	private Source source;
	private long lastPosition = 0;
	private long limit = 0;
	private int nchannel = 0;
	private int nlevel = 0;
	private int[][][] history;
	private int historyIndex;
	private int hsize;

	private int[] dataPoints = null;
	private long dataPointsPosition;
	private long lastPoint, oldMid;
	
	public BaselineSource(Source source) {
		this.source = source;
		if(this.source == null) throw new Error("BaselineSource has no source");
		limit = source.getEnd();
		nchannel = source.getNumChannels();

		// Level 0 holds the baseline, the others the raw data of each source in the chain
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
	private synchronized void checkParameters(long position) {
		if(source == null) throw new Error("Source closed");
		TapeParameters tp = getTapeParameters(position); 
		// The history spans twelve gathers, so every ring index below wraps at hsize.
		hsize = 12 * tp.getGather();
		// Set up history (have to recreate for parameters change)
		history = new int[hsize][][];
		for (int i = 0; i < hsize; i++) {
			history[i] = new int[nlevel][];
			for (int j = 0; j < nlevel; j++) {
				history[i][j] = new int[nchannel];
				for (int k = 0; k < nchannel; k++) {
					history[i][j][k] = 0;
				}
			}
		}
		historyIndex = 0;
		lastPoint = 0;
		oldMid = 0;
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

	/**
	 * The reported position trails the source by the full history, since samples are read only
	 * after a whole ring pass.
	 */
	public long getPosition() {
		// Allow for storage of baseline in history as well as level 0
		return source.getPosition() - hsize;
	}
	
	/**
	 * Set data point reference location
	 */
	public synchronized void setDataPoints(int[] data, long pos) {
		dataPoints = data;
		dataPointsPosition = pos;
	}
	
	
	/**
	 * Set data source position
	 */
	public synchronized void setPosition(long position) {
		checkParameters(position);
		lastPosition = position;
		source.setPosition(position);
		// Preload history and baseline
		for (int j = 0; j < nchannel; j++) {
			for (int i = 0; i < hsize; i++) {
				history[i][0][j] = 0;
			}			
		}
		// Advancing hsize times refills the ring so getSamples returns loaded data straight after
		// a seek.
		for (int i = 0; i < hsize; i++) {
			advance();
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
	 * Is current point in baseline?
	 */
	public synchronized boolean inBaseline(long position) {
		if(dataPoints != null) {
			int p = (int) (position - dataPointsPosition);
			if(p >= 0 && p < dataPoints.length) return true;
		}
		return false;
	}

	
	/**
	 * Get next set of samples (get called with advance of 1 sample)
	 */
	public synchronized void advance() {
		// First store raw data in history - leaving a gap for baseline
		for (int i = 1; i < nlevel; i++) {
			int[] samples = source.getSamples(i - 1);
			for (int j = 0; j < nchannel; j++) {
				history[historyIndex][i][j] = samples[j];
			}
		}

		// Check for data point
		if(dataPoints != null) {
			int dp = (int) (source.getPosition() - dataPointsPosition);
			if(dp >= 0 && dp < dataPoints.length && dataPoints[dp] != 0) {
				long spos = source.getPosition();
				long mid = 0;
				int act = 0;
				// Create flags for actuated trigger
				for (int i = 0; i < nchannel; i++) {
					// Bit i is set when channel i's first raw level is positive, so more than 32
					// channels would wrap the shift.
					if(history[historyIndex][1][i] > 0) act |= 1 << i; 
				}

				// Check for valid or same point
			    if(lastPoint != 0) {
			    	// Calculate midpoint of two triggers
					mid = (spos + lastPoint) / 2;
					// A baseline is only drawn while the previous midpoint is still inside the
					// ring; older spans have already been overwritten.
					if(oldMid != 0 && (int) (spos - oldMid) < hsize) {
						doBaseline(oldMid, mid);
					}
				}
				lastPoint = spos;
				oldMid = mid;
			}
		}

		// Level 0 of the slot is cleared before the index moves on, so a stale baseline never
		// reaches the next ring pass.
		for (int j = 0; j < nchannel; j++) {
			history[historyIndex][0][j] = 0;
		}

		source.advance();

		// Update index into history
		historyIndex++;
		if(historyIndex == hsize) historyIndex = 0;
	}
	
	/**
	 * Calculate baseline samples
	 */
	private synchronized void doBaseline(long a, long b) {
		int ai, bi, pi, js, m;
		long pos = source.getPosition();
		// With no earlier midpoint, or one further back than the ring holds, the ramp starts at
		// the oldest slot and covers hsize-1 samples.
		if(a == 0 || (int) (b - a) > hsize - 1) {
			// No valid earlier reference
			// Input values 1/12 earlier than target
			ai = historyIndex + 1;
			if(ai == hsize) ai = 0;
			m = hsize - 1;
			a = 0;
		} else {
			// Get position of earlier reference assuming a and b are correctly separated
			ai = historyIndex + (int) (a - pos);
			if(ai < 0) ai += hsize;
			m = (int) (b - a);
		}
		bi = historyIndex  + (int) (b - pos);
		if(bi < 0) bi += hsize;
		pi = (int) (pos - b);
		for (int j = 0; j < nchannel; j++) {
			// Update baseline samples in history
			int aj = history[ai][0][j];
			int bj = history[bi][1][j];
			int lim = getTapeParameters().getBaseLimit()[j];
			// The end value is clamped per channel to plus or minus the tape's base limit.
			if(bj > lim) bj = lim;
			else if(bj < -lim) bj = -lim;
			js = ai;
			for (int i = 0; i <= m; i++) {
				// Linear ramp from aj to bj, e.g. aj=0, bj=120, m=4 gives 0, 30, 60, 90, 120; m is
				// never zero unless a equals b.
				history[js][0][j] = (aj * (m - i) + bj * i) / m; 
				js++;
				if(js >= hsize) js = 0;
			}
			// Extrapolate forward
			for (int i = 1; i <= pi; i++) {
				// After b the baseline decays linearly to zero over the pi samples already read
				// past b.
				history[js][0][j] = bj * (pi - i) / pi;
				js++;
				if(js >= hsize) js = 0;
			}
		}
	}


	/**
	 * Get previous current sample
	 */
	public synchronized int[] getSamples() {
		int[] samples = new int[nchannel];
		for (int i = 0; i < nchannel; i++) {
			// Level 0 output is the first raw level minus the stored baseline.
			samples[i] = history[historyIndex][1][i] - history[historyIndex][0][i];
		}
		return samples;
	}
	
	public synchronized int[] getSamples(int level) {
		if(level > 0) return history[historyIndex][level];
		return getSamples();
	}

	public int getFlags() {
		return source.getFlags();
	}
	
	/**
	 * Close source
	 */
	public synchronized void close() {
		if(source != null) source.close();
		source = null;
	}

}
