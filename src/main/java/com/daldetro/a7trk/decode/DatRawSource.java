/*
 * Reads a file of fixed 16-byte records, each holding seven 16-bit little-endian channel values
 * and a flags word, and presents it as twice as many samples. Even positions give a record's own
 * values, and odd positions give the average of that record and the next.
 */
package com.daldetro.a7trk.decode;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DatRawSource extends RawSource {
	private final static int Channels = 7;
	private final static String ChannelNames = "0123456P";
	
	private RandomAccessFile file = null;
	private final long length;
	private final int sampleSize = 16;
	private byte[] buf = new byte[sampleSize];
	private boolean phase = false;


	public DatRawSource(DataFile datafile) throws Exception {
		super(datafile);
		file = new RandomAccessFile(datafile.getFilename(), "r");
		// There are two samples per record, so a 160-byte file gives 20 samples.
		length = 2 * file.length() / sampleSize;
		initialize();
	}

	/**
	 * Return length in samples
	 */
	public long getLength() {
		return length;
	}
	
	/**
	 * Return cloned object
	 */
	public Object clone() {
		try {
			return new DatRawSource(getDatafile());
		} catch (Exception e) {
			System.err.println(e);
		}
		return null;			
	}
	
	/**
	 * Read current sample into specified buffer (fast version)
	 */
	public void readFlat(int[] samples) throws Exception {
		if(file == null) throw new Error("Source closed");
		phase = (getPosition() & 1) != 0;
		int x = 0;
		for (int j = 0; j < Channels; j++) {
			// The unsigned low byte plus the sign-extended high byte gives a signed 16-bit value,
			// and a fixed 2048 is subtracted from it.
			int v = (buf[x++] & 0xff) + (buf[x++] << 8);
			v -= 2048;
			samples[j] = v;
		}
		if(phase) {
			// The next record is read here, so when positions advance one at a time it is already
			// in buf for the following even position.
			file.read(buf,0,sampleSize);
			x = 0;
			for (int j = 0; j < Channels; j++) {
				int v = (buf[x++] & 0xff) + (buf[x++] << 8);
				v -= 2048;
				samples[j] = (samples[j] + v)/2;
			}
			phase = false;
		} else {
			phase = true;
		}
	}

	
	
	/**
	 * How many channels?
	 * @return number of channels
	 */
	public int getNumChannels() {
		return Channels;
	}

	/**
	 * Get channel name
	 */
	public String getChannelName(int i) {
		return ChannelNames.substring(i, i+1);
	}

	/**
	 * Get sample flags
	 */
	public int getFlags() {
		// Bytes 14 and 15 come after the seven channel words, and the word is returned with its
		// bits inverted.
		int word = (buf[14] & 0xff) + (buf[15] << 8);
		word = ~word;
		return word;
	}
	
	
	/**
	 * Close source
	 */
	public void close() {
		if(file != null) {
			try {
				file.close();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
		file = null;
	}

	/**
	 * Set file sample position
	 */
	public void sampleSeek(long pos) throws IOException {
		if(file == null) throw new Error("Source closed");
		// pos counts whole records, and the record is loaded into buf for readFlat and getFlags.
		file.seek(pos * sampleSize);
		file.read(buf,0,sampleSize);
		
	}


}
