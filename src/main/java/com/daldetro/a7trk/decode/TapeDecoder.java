/*
 * Finds and decodes records in a multi-channel tape sample recording and writes the decoded bytes
 * to a ".bcd" file. A raw sample source, opened from an ".xml" collection or a data file, is
 * wrapped in a fixed chain of filtering sources. Marking scans that chain for per-channel
 * transitions and cuts the samples into records. Evaluation replays each record into one shared
 * RecordInfo, then writing appends each record's bytes and saves the collection. Navigation
 * methods map a position to a record and cache its evaluation, and a non-null progressWatcher
 * blocks any second operation until the first ends.
 */
package com.daldetro.a7trk.decode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class TapeDecoder implements MultiSource
{
	/**
	 * Upper bound on transitions per record: createRecord drops a record with this many
	 * (20*1024*960 = 19,660,800) or more, as well as one with fewer than two.
	 */
	private final int MaxRecord = 20*1024*960;
	/**
	 * Initial length for the shared RecordInfo; each evaluation resets it to the record's own
	 * length.
	 */
	private final int NominalRecord = 1000000;
	/**
	 * Progress step: xmark reports every 10000 samples and write every 10000 samples of record
	 * length; SkewEval also receives it.
	 */
	private final int ClumpSize = 10000;
	/**
	 * Margin in samples added before a record's first transition and after its last, clamped to
	 * the source bounds.
	 */
	private final int Pad = 50;
	
	private Source source;
	private int nchannel;
	/**
	 * Statistics: evalErrors is the error total after write (the worst single record during
	 * evaluation), evalFixups the fixup sum, gapJunk the count of bursts dropped while marking.
	 */
	private int evalErrors, evalFixups, gapJunk;
	/**
	 * Counts of records by their spacing value, sized from the first parameter segment's maxSpace;
	 * larger spacing values are not counted.
	 */
	private int[] spacingHist;
	/**
	 * Non-null only while an operation runs; every operation refuses to start while it is set.
	 */
	private ProgressWatcher progressWatcher;
	/**
	 * One RecordInfo reused by every evaluation, so a returned RecordInfo is overwritten by the
	 * next evaluateRecord call.
	 */
	private RecordInfo ri;
	/**
	 * Cache for position queries: the record at the position and its evaluation, or null when not
	 * yet evaluated.
	 */
	private Record currentRecord;
	private RecordInfo currentRecordInfo;
	private DataCollection datacollection;
	private DataFile datafile;

	public TapeDecoder(String name) throws Exception
	{
		// A dot that precedes a later separator belongs to a directory name, so the name counts as
		// having no extension: "tapes.v1/reel3" gives i = -1.
		int i = name.lastIndexOf('.');
		if (i >= 0 && name.indexOf(File.separator, i) > i)
			i = -1;
		// Without an extension it tries name.xml, then name.dat, then the bare name, printing each
		// failure; only an IOException from the ".dat" attempt moves on to the bare name.
		if (i < 0)
		{
			try
			{
				openXml(name + ".xml");
			}
			catch (Exception ex)
			{
				System.err.println(ex);
				try
				{
					openData(name + ".dat");
				}
				catch (IOException ex2)
				{
					System.err.println(ex2);
					openData(name);
				}
			}
		}
		else if (name.toLowerCase().endsWith(".xml"))
		{
			openXml(name);
		}
		else
		{
			openData(name);
		}
	}
	
	/**
	 * Loads the collection and its data file, builds the source chain, then starts the error and
	 * fixup totals from the counts stored in the existing records.
	 */
	private void openXml(String name) throws Exception
	{
		datacollection = new DataCollection(name);
		datafile = datacollection.getDataFile();
		RawSource rs = RawSource.getInstance(datafile);
		initialize(rs);
		for (int i=0; i<datafile.getRecords().getCount(); i++)
		{
			evalErrors += datafile.getRecords().get(i).getErrors();
			evalFixups += datafile.getRecords().get(i).getFixups();
		}
	}
	
	/**
	 * Builds the collection around the data file only after initialize has succeeded on its raw
	 * source.
	 */
	private void openData(String name) throws Exception
	{
		datafile = new DataFile(name, 7, -1, -1);
		RawSource rs = RawSource.getInstance(datafile);
		initialize(rs);
		datacollection = new DataCollection(datafile);
	}

	/**
	 * Used by clone: walks inward from the given source to its RawSource and works on a clone of
	 * it. The data file and collection are shared, so both decoders see the same record list.
	 * Statistics start at zero.
	 */
	private TapeDecoder(Source source, DataCollection dc, DataFile df)
	{
		datafile = df;
		datacollection = dc;
		while (!(source instanceof RawSource))
		{
			source = source.getSource();
			if (source == null)
			{
				throw new Error("TapeDecoder must be based on RawSource");
			}
		}
		
		RawSource rs = (RawSource) source;
		rs = (RawSource) rs.clone();
		initialize(rs);
	}

	/**
	 * With all false, gapJunk is kept; only xmark produces it, so write keeps the count from the
	 * marking that ran before it.
	 */
	private void clearStats(boolean all)
	{
		evalErrors = 0;
		evalFixups = 0;
		if (all)
			gapJunk = 0;
		if (spacingHist != null)
		{
			for (int i = 0; i < spacingHist.length; i++)
				spacingHist[i] = 0;
		}
	}

	/**
	 * Wraps the raw source as Lump, then Baseline, then Dir, then Crowd. The outermost source is
	 * kept, and getSource() steps back inward. It also resets the statistics and the position
	 * cache.
	 */
	private void initialize(RawSource source)
	{
		nchannel = source.getNumChannels();
		ri = new RecordInfo(0, NominalRecord, nchannel);
		clearStats(true);
		progressWatcher = null;
		currentRecord = null;
		currentRecordInfo = null;
		LumpSource ls = new LumpSource(source);
		BaselineSource bs = new BaselineSource(ls);
		DirSource ds = new DirSource(bs);
		CrowdSource cs = new CrowdSource(ds);
		this.source = cs;
	}

	/**
	 * Copies the statistics into another decoder. A shorter histogram there is replaced, and
	 * entries beyond this histogram's length are zeroed. When this histogram is null, the other
	 * one is left as it was.
	 */
	private void copyStats(TapeDecoder out)
	{
		out.evalErrors = evalErrors;
		out.evalFixups = evalFixups;
		out.gapJunk = gapJunk;
		if (spacingHist != null)
		{
			if (out.spacingHist == null || out.spacingHist.length < spacingHist.length)
				out.spacingHist = new int[spacingHist.length];
			int i;
			for (i = 0; i < spacingHist.length; i++)
				out.spacingHist[i] = spacingHist[i];
			for ( ; i < out.spacingHist.length; i++)
				out.spacingHist[i] = 0;
		}
	}

	@Override
	public MultiSource clone()
	{
		// The clone reads the same samples through its own source chain, so moving it does not
		// move this decoder.
		return new TapeDecoder(source, datacollection, datafile);
	}

	@Override
	public Source getSource()
	{
		return source;
	}
	
	@Override
	public DataFile getDataFile()
	{
		return datafile;
	}

	@Override
	public long getStart()
	{
		return source.getStart();
	}

	@Override
	public long getEnd()
	{
		return source.getEnd();
	}

	@Override
	public void setStart(long position)
	{
		source.setStart(position);
	}

	@Override
	public void setEnd(long position)
	{
		source.setEnd(position);
	}

	@Override
	public long getLength()
	{
		return source.getLength();
	}
	
	public TapeParameters getTapeParameters()
	{
		// Returns the parameter segment in effect at the current position.
		return datafile.getTapeParameters().getTapeParameters(getPosition());
	}

	@Override
	public void calibrate(ProgressWatcher input) throws Exception
	{
		calibrate(input, null);
	}
	
	/**
	 * Runs a skew evaluation over the whole source from its start and gives it to the watcher as a
	 * plot; output is not used. A StopException ends the run quietly, and the watcher is then
	 * finished and released.
	 */
	@Override
	public void calibrate(ProgressWatcher input, MultiSource output) throws Exception
	{
		if (source == null)
			throw new Exception("Source instanceof closed");
		if (progressWatcher != null)
			throw new Exception("Operation already in progress");

		progressWatcher = input;

		int els = (int) source.getEnd();
		try
		{
			if (progressWatcher != null)
				progressWatcher.reportProgress("skew", 0, els);
			source.setPosition(source.getStart());
			source.resetLimit();
			SkewEval eval = new SkewEval(source, progressWatcher, ClumpSize, source.getTapeParameters().getWidth());
			if (progressWatcher != null)
				progressWatcher.setPlot(eval);
		}
		catch (StopException ex)
		{
		}
		if (progressWatcher != null)
			progressWatcher.finished();
		progressWatcher = null;
	}

	@Override
	public void mark(ProgressWatcher input) throws Exception
	{
		xmark(input, null);
	}
	
	/**
	 * Only this overload signals finished to the watcher; mark(input) does not.
	 */
	@Override
	public void mark(ProgressWatcher input, MultiSource output) throws Exception
	{
		xmark(input, output);
		if (input != null)
			input.finished();
	}
	
	/**
	 * Rebuilds the record list from scratch. A record opens at a transition and closes once
	 * maxSpace samples have passed without one. Bursts that are short and close to the previous
	 * record are dropped as gap junk.
	 */
	private void xmark(ProgressWatcher input, MultiSource output) throws Exception
	{
		if (source == null)
			throw new Error("Source instanceof closed");
		if (progressWatcher != null)
			throw new Exception("Operation already in progress");
		
		progressWatcher = input;
		
		clearStats(true);
		datafile.getRecords().clear();
		
		//	Locate BaselineSource and clear previous data points
		for (Source s = source; s != null; s = s.getSource())
		{
			if (s instanceof BaselineSource)
			{
				((BaselineSource)s).setDataPoints(null, 0);
				break;
			}
		}

		int els = (int) source.getEnd();
		
		try
		{
			if (progressWatcher != null)
				progressWatcher.reportProgress("mark", 0, els);
			source.setPosition(source.getStart());
			long spaceCount = 0;
			long recordStart = -1;
			long recordEnd = -1;
			long lastRecordEnd = 0;
			int count = 0;
			// Each channel's previous sample, for comparison after advancing.
			int[] last = new int[nchannel];
			// Number of steps still ignored after a transition; it is set to the tape's pulse
			// width.
			int delay = 0;
			// Transitions counted in the open record; it becomes the record's count.
			int spc = 0;
			while (!source.atLimit())
			{
				int[] sample = source.getSamples();
				for (int i=0; i<nchannel; i++)
					last[i] = sample[i];
				source.advance();
				int chan;
				if (delay > 0)
				{
					--delay;
					//	Ignore changes within the pulse width of the last transition
					chan = nchannel;
				}
				else
				{
					sample = source.getSamples();
					for (chan = 0; chan < nchannel; chan++)
					{
						// A transition is a non-zero sample that differs from the previous one;
						// zero samples never count.
						if (sample[chan] != 0 && sample[chan] != last[chan])
							break;
					}
				}
				if (chan < nchannel)
				{
					recordEnd = source.getPosition();
					// The first transition opens a record Pad samples earlier: a transition at 30
					// gives start 0 after clamping.
					if (recordStart == -1)
					{
						recordStart = recordEnd - Pad;
						if (recordStart < 0)
							recordStart = 0;
						spc = 0;
					}
					++spc;
					delay = source.getTapeParameters().getWidth();
					spaceCount = 0;
				}
				else if (recordStart != -1)
				{
					TapeParameters params = source.getTapeParameters();
					if (++spaceCount == params.getMaxSpace())
					{
						// Example: last record ended at 1000, this burst starts at 1020, minGap
						// 50, 3 transitions, maxJunk 4, so the burst is junk. lastRecordEnd is not
						// moved in that case.
						if (recordStart - lastRecordEnd <= params.getMinGap() && spc <= params.getMaxJunk())
						{
							++gapJunk;
						}
						else
						{
							recordEnd += Pad;
							if (recordEnd >= source.getEnd())
								recordEnd = source.getEnd()-1;
							createRecord(source, recordStart, recordEnd, spc);
							lastRecordEnd = recordEnd;
							recordEnd = -1;
							spaceCount = 0;
						}
						recordStart = -1;
					}
				}
				if (progressWatcher != null)
				{
					if (++count == ClumpSize)
					{
						progressWatcher.reportProgress(	datafile.getRecords().getCount() + " records marked",
														(int) getPosition(), els);
						count = 0;
					}
				}
			}
			// A record still open when the samples run out is closed the same way, without the
			// junk test.
			if (recordStart != -1)
			{
				recordEnd += Pad;
				if (recordEnd >= source.getEnd())
					recordEnd = source.getEnd()-1;
				createRecord(source, recordStart, recordEnd, spc);
			}
			if (progressWatcher != null && count > 0)
				progressWatcher.reportProgress(datafile.getRecords().getCount() + " records marked", (int) getPosition(), els);
		}
		catch (StopException ex)
		{
		}
		if (output instanceof TapeDecoder)
			copyStats((TapeDecoder) output);
		progressWatcher = null;
	}

	@Override
	public void evaluate(ProgressWatcher input) throws Exception
	{
		evaluate(input, null);
	}

	/**
	 * With no records it marks first, then runs write with no output file, re-evaluating every
	 * record with retry, and copies the statistics out.
	 */
	@Override
	public void evaluate(ProgressWatcher input, MultiSource output) throws Exception
	{
		if (source == null)
			throw new Error("Source instanceof closed");
		if (progressWatcher != null)
			throw new Exception("Operation already in progress");
		if (datafile.getRecords().getCount() == 0)
			xmark(input, output);
		write(input, null, false);
		if (output instanceof TapeDecoder)
			copyStats((TapeDecoder) output);
	}

	/**
	 * The do-while starts from the given source's inner source and stops at the RawSource. Bit 2
	 * of its flags marks reverse motion. Numbers are 1-based in list order.
	 */
	private void createRecord(Source source, long start, long end, int count)
	{
		do
			source = source.getSource();
		while (!(source instanceof RawSource));
		if (count > 1 && count < MaxRecord)
		{
			boolean forward = (((RawSource) source).getFlags() & 2) == 0;
			Record r = new Record(datafile.getRecords().getCount() + 1, start, end, forward);
			r.setCount(count);
			datafile.getRecords().add(r);
		}
	}

	public RecordInfo evaluateRecord(Record r) throws Exception
	{
		return evaluateRecord(r, false);
	}

	/**
	 * First evaluates the record with no baseline data points. A second pass runs when the segment
	 * has low clip set, or when retry is on and errors or missing transitions were found.
	 */
	public RecordInfo evaluateRecord(Record r, boolean retry) throws Exception
	{
		boolean recalibrate = false;
		boolean relimit = false;
		// Every evaluation reuses ri, so the current record's cached evaluation no longer holds.
		currentRecordInfo = null;
		
		TapeParameters params = datafile.getTapeParameters().getTapeParameters(r.getStart());
		
		//	Locate BaselineSource and clear previous data points
		for (Source s = source; s != null; s = s.getSource())
		{
			if (s instanceof BaselineSource)
			{
				((BaselineSource)s).setDataPoints(null, 0);
				break;
			}
		}

		RecordInfo ri = evaluateRecord(r, source);

		if (retry)
		{
			if (ri.getErrors() > 0 || ri.getMissing() > 0)
			{
				relimit = true;
				// Clip and skew are adjusted only when the problem was found with low clip off.
				recalibrate = !params.getLowClip();
			}
		}
		if (params.getLowClip() || relimit)
		{
			if (recalibrate)
			{
				// A segment that does not exactly match the record is split, so the changes apply
				// to this record only.
				if (params.getStart() != r.getStart() || params.getEnd() != r.getEnd())
					params = datafile.getTapeParameters().add(r.getStart(), r.getEnd());
				for (int i=0; i<nchannel; i++)
				{
					int clip = params.getClip(false, i);
					// Example: clip 80 gives low clip 30 and base limit 40.
					int low = clip * 3 / 8;
					params.setClip(low, true, i);
					params.getBaseLimit()[i] = clip / 2;
				}
				int[] offset = ri.skewOffset();
				// Skews become the old skew plus the measured offset, shifted so the smallest is
				// zero. Skews 2 and 5 with offsets 1 and -1 give 3 and 4, minimum 3, so the result
				// is 0 and 1. The minimum is capped at 100.
				int minOffset = 100;
				for (int i=0; i<nchannel; i++)
				{
					int val = params.getSkew()[i]+offset[i];
					if (val < minOffset)
						minOffset = val;
				}
				for (int i=0; i<nchannel; i++)
				{
					params.getSkew()[i] += offset[i] - minOffset;
				}
				ri = evaluateRecord(r, source);
			}
	
			//	Extract data points based on first evaluation and
			//	give them to the BaselineSource to work with
			int[] dp = new int[ri.getLength()];
			for (int i=0; i<dp.length; i++)
				dp[i] = ri.getDataPoint(i);
			for (Source s = source; s != null; s = s.getSource())
			{
				if (s instanceof BaselineSource)
				{
					((BaselineSource)s).setDataPoints(dp, r.getStart());
					break;
				}
			}
			ri = evaluateRecord(r, source);
		}
		
		// The record keeps the latest evaluation's counts, which write and getNextError read
		// later.
		r.setCount(ri.getDataCount());
		r.setErrors(ri.getErrors());
		r.setFixups(ri.getFixups());
		// evalErrors keeps only the worst single-record error count here; write() sets the total to
		// the sum of the records' counts.
		if (ri.getErrors() > evalErrors)
			evalErrors = ri.getErrors();
		
		return ri;
	}

	/**
	 * Limits the source to the record and replays it sample by sample into the shared ri. last
	 * holds each channel's latest non-zero sample, starting at zero.
	 */
	private RecordInfo evaluateRecord(Record r, Source s)
	{
		s.setPosition(r.getStart());
		s.setLimit(r.getEnd());
		ri.reset(r.getStart(), (int)(r.getEnd() - r.getStart()));
		int[] last = new int[nchannel];
		int[] sample = s.getSamples();
		for (int i=0; i<nchannel; i++)
			last[i] = 0;
		while (!s.atLimit())
		{
			for (int i=0; i<nchannel; i++)
				if (sample[i] != 0)
					last[i] = sample[i];
			s.advance();
			ri.increment();
			sample = s.getSamples();
			for (int i=0; i<nchannel; i++)
			{
				if (sample[i] != 0 && sample[i] != last[i])
				{
					ri.setTransition(i);
					// A transition with the same sign as the previous non-zero sample is also
					// counted as missing; a channel's first transition never is, since last starts
					// at zero.
					if (sample[i] > 0 && last[i] > 0 || sample[i] < 0 && last[i] < 0)
						ri.missing();
				}
			}
		}
		// burst stays true unless some channel's final sample is positive; it is passed to the
		// evaluation with the segment at the record start and the motion direction.
		boolean burst = true;
		for (int i=0; i<nchannel; i++)
		{
			if (sample[i] > 0)
			{
				burst = false;
				break;
			}
		}
		ri.evaluate(datafile.getTapeParameters().getTapeParameters(r.getStart()), r.getMotionForward(), burst); 
		return ri;
	}

	@Override
	public void write(ProgressWatcher input) throws Exception
	{
		write(input, null, true);
	}
	
	
	@Override
	public void write(ProgressWatcher input, MultiSource output) throws Exception
	{
		// As write(input), also copying the statistics into a TapeDecoder output.
		write(input, null, true);
		if (output instanceof TapeDecoder)
			copyStats((TapeDecoder) output);
	}
	
	public void write(ProgressWatcher input, PrintStream display) throws Exception
	{
		write(input, display, true);
	}

	/**
	 * Evaluates every record, and when write is true, appends its bytes to the ".bcd" file and
	 * saves the collection. With write false, or when records had to be marked first, each record
	 * is evaluated with retry.
	 */
	private void write(ProgressWatcher input, PrintStream display, boolean write) throws Exception
	{
		if (source == null)
			throw new Exception("Source instanceof closed");
		if (progressWatcher != null)
			throw new Exception("Operation already in progress");
		
		boolean redoAll = !write;
		if (datafile.getRecords().getCount() == 0)
		{
			xmark(input, null);
			redoAll = true;
		}
		progressWatcher = input;

		OutputStream out = null;		
		if (spacingHist == null)
			spacingHist = new int[datafile.getTapeParameters().get(0).getMaxSpace()];
		// False keeps the gapJunk from marking.
		clearStats(false);
		String expandedStatus = "";
		int errorSum = 0;
		try
		{
			String status;
			if (write)
			{
				String name = datafile.getFilename() + ".bcd";
				// "reel3.dat" becomes "reel3.bcd"; with no dot past index 0 the suffix is
				// appended.
				int i = datafile.getFilename().lastIndexOf('.');
				if (i > 0)
					name = datafile.getFilename().substring(0, i) + ".bcd";
				out = new FileOutputStream(name);
				if (out == null)
					throw new Exception("Can't open output file " + name);
				status = "Writing " + name;
			}
			else
				status = "Evaluating";
			if (progressWatcher != null)
				progressWatcher.reportProgress(status, 0, datafile.getRecords().getCount());
			int byteCount = 0;
			int max = datafile.getRecords().getCount()-1;
			int start = 0;
			int inc = 1;
			//	Records recorded in reverse motion are processed backwards
			while (start < datafile.getRecords().getCount() && !datafile.getRecords().get(start).getMotionForward())
			{
				start++;
				max = 0;
				inc = -1;
			}
			// Example: records 0-2 reverse and 3 forward. start reaches 3 and steps back to 2, so
			// i runs 2, 1, 0 and stops at max 0. When the first record is forward, start is 0 and
			// max is the last index.
			if (start > 0)
				start--;
			// With reverse motion the loop runs downward from start and stops when it meets a
			// forward record or reaches index 0; with forward motion it runs until i equals max,
			// the last index. With no records it does not run.
			for (int i=start; i < datafile.getRecords().getCount()
					&& (!datafile.getRecords().get(i).getMotionForward() || inc!=-1); i += inc)
			{
				Record r = datafile.getRecords().get(i);
				RecordInfo ri = evaluateRecord(r, redoAll);
				if (ri.getErrors() > 0)
				{
					errorSum += ri.getErrors();
					if (display != null)
						display.println("Record " + r.getNumber() + " errors " + ri.getErrors());
				}
				evalFixups += ri.getFixups();
				if (ri.getSpacing() < spacingHist.length)
					spacingHist[ri.getSpacing()]++;
				if (out != null)
				{
					byte[] b = ri.getData(inc == -1);
					if (b != null)
					{
						if (nchannel < 8)
							b[0] |= 0x80;
						out.write(b, 0, b.length);
					}
				}
				
				// Leaving here skips the progress report for the last record.
				if (i == max)
					break;

				if (progressWatcher != null)
				{
					byteCount += r.getEnd() - r.getStart();
					if (byteCount >= ClumpSize)
					{
						// In reverse the counts come out negative and are flipped: start 2, i 1,
						// max 0 gives 1 of 3.
						int diff = i-start;
						int cmax = max-start+1;
						if (inc < 0)
						{
							diff = -diff;
							cmax = -cmax;
						}
						expandedStatus = status + ", " + diff + " records";
						progressWatcher.reportProgress(expandedStatus, diff, cmax);
						byteCount = 0;
					}
				}
			}
		}
		catch (StopException ex)
		{
		}
		catch (Exception ex)
		{
			// Any other failure still closes the output and ends the operation before it is
			// passed on.
			if (out != null)
				out.close();
			progressWatcher = null;
			throw ex;
		}
		// The sum replaces the worst-record value that evaluateRecord kept.
		evalErrors = errorSum;
		if (out != null)
			out.close();
		if (write)
			datacollection.write();
		if (progressWatcher != null)
		{
			progressWatcher.finished();
		}
		progressWatcher = null;
	}

	@Override
	public void writeInfo() throws IOException
	{
		datacollection.write();
	}

	@Override
	public void close()
	{
		// After close, every operation fails its closed-source check.
		if (source != null)
			source.close();
		source = null;
	}

	@Override
	public void setPosition(long l)
	{
		setPosition(l, 0);
	}

	/**
	 * end is a length, so the limit is l+end; zero or less removes the limit. A newly reached
	 * record is evaluated before the source is moved, because evaluation moves the source.
	 */
	@Override
	public void setPosition(long l, long end)
	{
		Record r = getRecord(l);
		if (r != null)
		{
			if (currentRecord != r)
			{
				currentRecord = r;
				currentRecordInfo = null;
			}
			if (currentRecordInfo == null)
			{
				try
				{
					currentRecordInfo = evaluateRecord(r);
				}
				catch (Exception ex)
				{
					System.err.println(ex);
				}
			}
		}
		else
		{
			currentRecord = null;
			currentRecordInfo = null;
		}
		source.setPosition(l);
		if (end > 0)
			source.setLimit(l+end);
		else
			source.resetLimit();
	}

	/**
	 * Invalidates result of invoking evaluateRecord(Record),
	 * in case it changed after setPosition() was last called.
	 */
	@Override
	public void reEvaluate()
	{
		currentRecordInfo = null;
	}
	
	@Override
	public long getPosition()
	{
		return source.getPosition();
	}
	
	@Override
	public void advance()
	{
		source.advance();
	}

	@Override
	public int getErrorCount()
	{
		setCurrent();
		if (currentRecordInfo != null)
			return currentRecordInfo.getErrors();
		return 0;
	}

	@Override
	public int getErrorTotal()
	{
		return evalErrors;
	}

	public int getFixupTotal()
	{
		return evalFixups;
	}

	public int getGapJunk()
	{
		return gapJunk;
	}
	
	public int[] getSpacingHist()
	{
		return spacingHist;
	}

	public long getSpacing()
	{
		setCurrent();
		if (currentRecordInfo != null)
			return currentRecordInfo.getSpacing();
		return 0;
	}

	@Override
	public long getNextError()
	{
		// Inside an evaluated record it looks past the current error for the next status that is
		// non-zero with bit 0 clear, and returns the first later position with a non-zero data
		// point. Otherwise it evaluates each later record with a stored error count and returns
		// its first such status.
		setCurrent();
		long pos = getPosition();
		int i;
		if (currentRecordInfo != null)
		{
			//	Skip the rest of the current error, then find the next one
			for (i = (int)(pos - currentRecord.getStart()); i < currentRecordInfo.getLength(); i++)
			{
				int status = currentRecordInfo.getStatus(i);
				if (status == 0 || (status & 1) != 0)
					break;
			}
			for ( ; i < currentRecordInfo.getLength(); i++)
			{
				int status = currentRecordInfo.getStatus(i);
				if (status != 0 && (status & 1) == 0)
					break;
			}
			for ( ; i < currentRecordInfo.getLength(); i++)
			{
				if (currentRecordInfo.getDataPoint(i) != 0)
					return currentRecord.getStart() + i;
			}
		}
		
		Record next = currentRecord;
		for ( ; ; )
		{
			if (next == null)
				next = getNextRecord();
			else
				next = getNextRecord(next);
			if (next == null)
				break;
			if (next.getErrors() != 0)
			{
				try
				{
					RecordInfo ri = evaluateRecord(next);
					for (i=0; i<ri.getLength(); i++)
					{
						int status = ri.getStatus(i);
						if (status != 0 && (status & 1) == 0)
							return next.getStart() + i;
					}
				}
				catch (Exception ex)
				{
					System.err.println(ex);
				}
			}
		}
		// No further error found.
		return getPosition();
	}

	@Override
	public boolean hasActivity()
	{
		return true;
	}

	/**
	 * Keeps the cache in step with the position: the record is looked up again only when the
	 * position has left the cached record's bounds.
	 */
	private void setCurrent()
	{
		if (currentRecord == null)
		{
			currentRecord = getRecord();
			currentRecordInfo = null;
		}
		else
		{
			long pos = getPosition();
			if (currentRecord.getStart() > pos || currentRecord.getEnd() < pos)
			{
				Record r = getRecord(pos);
				if (r != currentRecord)
				{
					currentRecord = r;
					currentRecordInfo = null;
				}
			}
		}
		// As in setPosition, a record without its evaluation gets one; the evaluation moves the
		// source, so its position and limit are put back.
		if (currentRecord != null && currentRecordInfo == null)
		{
			long pos = getPosition();
			long limit = source.getLimit();
			try
			{
				currentRecordInfo = evaluateRecord(currentRecord);
			}
			catch (Exception ex)
			{
				System.err.println(ex);
			}
			source.setPosition(pos);
			source.setLimit(limit);
		}
	}
	
	@Override
	public int getActivityCountHere()
	{
		setCurrent();
		if (currentRecordInfo == null)
			return 0;
		// Each Here method indexes the evaluation by offset from the record start.
		return currentRecordInfo.getCount((int)(getPosition() - currentRecord.getStart()));
	}

	@Override
	public int getActivityLumpedHere()
	{
		setCurrent();
		if (currentRecordInfo == null)
			return 0;
		return currentRecordInfo.getLumped((int)(getPosition() - currentRecord.getStart()));
	}

	@Override
	public int getActivityStatusHere()
	{
		setCurrent();
		if (currentRecordInfo == null)
			return 0;
		return currentRecordInfo.getStatus((int)(getPosition() - currentRecord.getStart()));
	}

	@Override
	public boolean hasData()
	{
		return true;
	}

	@Override
	public boolean isDataValidHere()
	{
		setCurrent();
		if (currentRecordInfo == null)
			return false;
		return currentRecordInfo.isDataValid((int)(getPosition() - currentRecord.getStart()));
	}

	@Override
	public int getDataHere()
	{
		setCurrent();
		if (currentRecordInfo == null)
			return 0;
		return currentRecordInfo.getData((int)(getPosition() - currentRecord.getStart()));
	}

	@Override
	public boolean recordOriented()
	{
		return true;
	}

	@Override
	public int getNumRecords()
	{
		if (datafile.getRecords() != null)
			return datafile.getRecords().getCount();
		else
			return 0;
	}

	/**
	 * n is 1-based; out of range gives null.
	 */
	@Override
	public Record getRecord(int n)
	{
		if (datafile.getRecords().getCount() > 0 && n > 0 && n <= datafile.getRecords().getCount())
			return datafile.getRecords().get(n-1);
		else
			return null;
	}

	@Override
	public Record getRecord()
	{
		return getRecord(getPosition());		
	}

	/**
	 * Starts at the cached record, or the first, and steps one neighbour at a time while pos lies
	 * outside the record widened by maxSpace. When the neighbour is not within reach it returns
	 * the current record, so with records present it never returns null. Example: padding 100,
	 * record 1 at 0-500, record 2 at 2000-3000, pos 1000 gives record 1.
	 */
	@Override
	public Record getRecord(long pos)
	{
		Record record = currentRecord;
		int padding = source.getTapeParameters().getMaxSpace();
		while (record == null || record.getStart()-padding > pos || record.getEnd()+padding < pos)
		{
			if (datafile.getRecords().getCount() <= 0)
				return null;
			if (record != null)
			{
				if (pos > record.getEnd())
				{
					Record r = getRecord(record.getNumber() + 1);
					if (r != null && pos >= r.getStart()-padding)
						record = r;
					else
						return record;
				}
				else
				{
					Record r = getRecord(record.getNumber() - 1);
					if (r != null && pos <= r.getEnd()+padding)
						record = r;
					else
						return record;
				}
			}
			else
			{
				record = datafile.getRecords().get(0);
			}
		}
		return record;
	}

	@Override
	public Record getNextRecord()
	{
		return getNextRecord(getPosition());
	}

	@Override
	public Record getNextRecord(Record record)
	{
		return getNextRecord(record.getEnd());
	}

	/**
	 * Linear scan for the first record starting strictly after pos; null if none.
	 */
	@Override
	public Record getNextRecord(long pos)
	{
		if (datafile.getRecords().getCount() > 0)
		{
			for (int i = 0; i < datafile.getRecords().getCount(); i++)
			{
				Record rr = datafile.getRecords().get(i);
				if (rr.getStart() > pos)
					return rr;
			}
		}
		return null;
	}

	@Override
	public Record getPreviousRecord()
	{
		return getPreviousRecord(getPosition());		
	}

	@Override
	public Record getPreviousRecord(Record record)
	{
		return getPreviousRecord(record.getStart());
	}

	/**
	 * Scans backward for the last record ending strictly before pos; null if none.
	 */
	@Override
	public Record getPreviousRecord(long pos)
	{
		if (datafile.getRecords().getCount() > 0)
		{
			for (int i = datafile.getRecords().getCount()-1; i >= 0; i--)
			{
				Record rr = datafile.getRecords().get(i);
				if (rr.getEnd() < pos)
					return rr;
			}
		}
		return null;
	}
}
