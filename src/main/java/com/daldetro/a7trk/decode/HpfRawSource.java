/*
 * Presents an HPF file as an audio source at twice its sample count by delegating reads to
 * HpfFile. The constructor opens the file and fixes the length and channel count. sampleSeek only
 * records the file sample index; readFlat reads that sample scaled by the tape gain and, when the
 * inherited position is odd, averages it with the next one. After close releases the file, reads
 * and seeks throw an Error. The nested block and directory classes decode the same chunk layouts
 * with their own helpers, through a separately held RandomAccessFile field.
 */
package com.daldetro.a7trk.decode;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

/*
 * This class is a source for audio from a *.HPF file
 */

public class HpfRawSource extends RawSource {
    private HpfFile hpfFile;
    private final long length;
    private final int channels;
    /**
     * Index of the file sample passed to HpfFile. readFlat advances it only on odd positions;
     * otherwise it changes only through sampleSeek.
     */
    private long samplePosition;
    private enum DataType {
        Byte,
        Word,
        Int,
        Long,
        Float,
        Double
    };

    /**
     * Byte widths indexed by DataType ordinal; Double at ordinal 5 is 8 bytes wide.
     */
    private static final int DataSize[] = new int[] {1, 2, 4, 8, 4, 8};
    /**
     * One character per channel, so only channels 0-9 have names.
     */
    private static final String ChannelNames = "0123456789";
    /**
     * Scratch array for the following sample, allocated once to avoid allocating on every odd
     * read.
     */
    private final int altSamples[];

    // State used only by DataBlock
    private RandomAccessFile file;
    private final DataType dataType = DataType.Double;
    private double maxValue;
    private double minValue;
    private int counter;
	
	
    public HpfRawSource (DataFile datafile) throws Exception {
        super (datafile);
        hpfFile = new HpfFile(datafile.getFilename());
        // Every file sample counts as two source positions, which is why readFlat averages on odd
        // positions.
        length = 2 * hpfFile.getTotalSamples();
        channels = hpfFile.getChannels();
        altSamples = new int[channels];
		
        initialize();
    }


    // samples is a pre-allocated array with one item per channel; the first item corresponds to the first channel.
    // If the current position is odd, the average of this sample and the next one is returned.
    @Override public void readFlat (int[] samples) throws Exception {
        // An Error is thrown here rather than the declared Exception, so callers that catch
        // Exception do not trap use after close.
        if (hpfFile == null) throw new Error ("Source closed");
        hpfFile.getSamples(samples, samplePosition, 0, getTapeParameters().getGain());
        // Odd positions fall between two file samples: this reads the next one and averages them,
        // with integer division truncating toward zero, so 3 and 4 give 3.
        if ((getPosition() & 1) != 0) {
			samplePosition++;
            hpfFile.getSamples (altSamples, samplePosition, 0, getTapeParameters().getGain());
            for (int i=0; i<channels; i++) samples[i]=(samples[i]+altSamples[i])/2;
        }
    }

    @Override public long getLength () { return length; }
    @Override public int getFlags()  { return 0; }
    @Override public int getNumChannels () { return channels; }
    /**
     * Returns the single digit at that index, so channel 3 gives "3"; channel 10 or above throws
     * StringIndexOutOfBoundsException.
     */
    @Override public String getChannelName (int channel) { return ChannelNames.substring(channel, channel+1); }

    /**
     * Opens a new, independent HpfFile on the same data file. If that fails, it prints the
     * exception and returns null.
     */
    @Override public Object clone () {
        try {
            return new HpfRawSource (getDatafile());
        } catch (Exception e) {
            System.err.println (e);
        }
        return null;
    }

    /**
     * Stores the index without checking it; the bounds are only exercised at the next readFlat.
     */
    @Override public void sampleSeek (long samplePosition) throws IOException {
        if (hpfFile == null) throw new Error("Source closed");
		
        this.samplePosition = samplePosition;
    }

    
    /**
     * Any close failure is printed rather than thrown, and hpfFile is cleared either way, so a
     * second call does nothing.
     */
    @Override public void close() {
        if (hpfFile != null) {
            try {
                hpfFile.close();
            } catch (Exception e) {
                System.err.println (e);
            }
        }
        hpfFile = null;
    }



	


    
    

    /**
     * Little-endian unsigned decode of length bytes, the same as in HpfFile.
     */
    private long assembleInteger (byte[] buffer, int offset, int length) {
        long value = 0;
        for (int i=0; i<length; i++) value |= (long)(buffer[offset + i] & 0xff) << (8*i);
        return value;
    }

    /**
     * Reads a data block as HpfFile does, but decodes samples using the outer gain and records the
     * extremes in the shared min/max fields.
     */
    private class DataBlock {
        private DataDirectoryEntry dirEntry;
        private byte[] buf;
        private int offsets[];

        public DataBlock (DataDirectoryEntry dirEntry) throws Exception {
            buf = new byte[16];
            setDirEntry (dirEntry);
        }

        public DataDirectoryEntry getDirEntry() {
            return dirEntry;
        }

        public void setDirEntry(DataDirectoryEntry dirEntry) throws Exception {
            this.dirEntry = dirEntry;
            
            // Read the first 16 bytes to find the block size.
            file.seek(dirEntry.getFileOffset());
            file.read(buf, 0, 16);

            // Byte 1 is the high byte of a little-endian 0x3000 id.
            if (buf[1] != 0x30) throw new Exception("Invalid data block type");

            long blockSize = assembleInteger(buf, 8, 8);

            if (blockSize < 0x20 || blockSize > 0x40000000) {
                throw new Exception ("Invalid data block of size " + blockSize);
            }

            // We have the block size, allocate the necessary buffer (or ideally reuse this area)
            if (buf.length < blockSize) buf = new byte [(int)blockSize];

            // Read the remainder of the block ..
            file.read(buf, 16, (int)blockSize-16);
            
            // The channel count sits in bytes 28-31, and the 4-byte data offsets come from 8-byte
            // slots starting at byte 32.
            int channels = (int)assembleInteger(buf, 28, 4);

            if (offsets == null || offsets.length != channels) {
                if (offsets != null) System.err.println ("Number of channels changed!");
                offsets = new int[channels];
            }

            for (int i=0; i<channels; i++) offsets[i] = (int)assembleInteger (buf, 32 + i*8, 4);
        }

        public int getChannels() {
            return offsets.length;
        }

        public boolean contains (long sampleIndex) {
            return dirEntry.getSampleOffset() <= sampleIndex && sampleIndex < dirEntry.getSampleOffset()+dirEntry.getSampleCount();
        }

        /**
         * Loops over the outer channel count instead of the block's. minValue and maxValue start
         * at 0.0, so the recorded minimum never exceeds zero and the recorded maximum is never
         * below it.
         */
        public void getSamples (int[] samples, long sampleIndex) {
            int dataSize = DataSize[dataType.ordinal()];
            for (int i=0; i<channels; i++) {
                long value = assembleInteger (buf, offsets[i] + dataSize*(int)(sampleIndex-dirEntry.getSampleOffset()), dataSize);
                switch (dataType) {
                case Double:
                    double d = Double.longBitsToDouble(value);
                    if (d > maxValue) {
                        maxValue = d;
                    }
                    if (d < minValue) {
                        minValue = d;
                    }
                    samples[i] = (int)(getTapeParameters().getGain()*d);
                    break;
                }
            }
            // Prints first on the 10001st call; after the counter is reset to 0 and incremented to
            // 1, it prints every 10000 calls.
            if (counter == 10000) {
                counter = 0;
                System.out.println ("Min " + minValue + " Max " + maxValue);
            }
            counter++;
        }
    }

    /**
     * A 40-byte directory record keeping only the first sample, the sample count and the file
     * offset.
     */
    private class DataDirectoryEntry {
        private final long sampleOffset;
        private final long sampleCount;
	private final long fileOffset;

        public DataDirectoryEntry (long sampleOffset, long sampleCount, long reserved1, long reserved2, long fileOffset) {
            this.sampleOffset = sampleOffset;
            this.sampleCount = sampleCount;
            this.fileOffset = fileOffset;
        }

        public long getSampleOffset() {
            return sampleOffset;
        }

        public long getSampleCount() {
            return sampleCount;
        }

        public long getFileOffset() {
            return fileOffset;
        }
        
    }

    /**
     * Reads the directory from the last 0x10000 bytes of the given file; byte 1 must be 0x60, the
     * high byte of id 0x6000.
     */
    private class DataDirectory {
        private final DataDirectoryEntry[] directory;

        public DataDirectory (RandomAccessFile file) throws Exception {
            file.seek(file.length()-0x10000);
            byte[] data = new byte[0x10000];
            file.read(data);
            
            if (data[1] != 0x60) throw new Exception ("Data directory not found");
            
            long numEntries = assembleInteger(data, 16, 8);
            // Entries take 40 bytes each, starting at byte 24, so at most (0x10000-24)/40 fit in
            // the region read.
            if (numEntries <= 0 || numEntries > (0x10000-24)/40) {
                throw new Exception ("Invalid data directory");
            }
            
            directory = new DataDirectoryEntry[((int)numEntries)];

            long parts[] = new long[5];
            for (int i=0; i<numEntries; i++) {
                for (int j=0; j<5; j++) {
                    parts[j] = assembleInteger(data, 24+i*5*8+j*8, 8);
                }

                directory[i] = new DataDirectoryEntry(parts[0], parts[1], parts[2], parts[3], parts[4]);
            }
        }
		
        public long getTotalSamples() {
            return directory[directory.length-1].getSampleOffset() + directory[directory.length-1].getSampleCount();
        }
		
        public DataDirectoryEntry getEntry (long sampleIndex) {
            int entry = Arrays.binarySearch (directory, new DataDirectoryEntry (sampleIndex, 1, 0, 0, 0), new Comparator<DataDirectoryEntry>() {
                @Override public int compare (DataDirectoryEntry one, DataDirectoryEntry another) {
                    return Long.compare (one.getSampleOffset(), another.getSampleOffset());
                }
            });
            // Converts a miss into the index of the entry starting just below sampleIndex, as the
            // index lookup in HpfFile does.
            if (entry < 0) entry = -entry-2;
            return directory[entry];
        }
    }
}// End of class HpfRawSource
