/*
 * Reads multichannel sample values from a chunked, little-endian file through random access. The
 * constructor parses the header chunk at offset 0 and walks the following chunks until it reaches
 * the channel-information chunk. It then loads the index chunk that the header points to, and the
 * data chunk named by the first index entry. getSamples keeps one data chunk cached; when asked
 * for a sample outside it, it looks up the covering index entry and rereads that chunk into the
 * same buffer. Each chunk begins with an 8-byte id and an 8-byte total size, and assembleInteger
 * decodes every multi-byte field.
 */
package com.daldetro.a7trk.decode;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

/*
 * This class reads sample data from a *.HPF file
 */

public class HpfFile {
    /**
     * Shared by every inner class for seeking and reading; close sets it to null, and any later
     * read then fails.
     */
    private RandomAccessFile file;
    /**
     * Fixed to Double, so sample decoding always reads 8-byte IEEE doubles and only the Double
     * branch of the decode switch runs.
     */
    private final DataType dataType = DataType.Double;
    private final Index index;
    private final ChannelInformation channelInformation;
    private final DataChunk dataChunk;

    /**
     * Holds the raw bytes of one chunk, header included, with the id in bytes 0-7 and the total
     * size in bytes 8-15.
     */
    private class Chunk {
        byte[] buffer;
        
        Chunk (long offset) throws Exception{
            this (readChunk(offset));
        }

        Chunk (byte[] buffer) {
            this.buffer = buffer;
        }

        public long getChunkId() {
            return assembleInteger(buffer, 0, 8);
        }
    }
    
    
    
    

    private enum DataType {
        Int16,
        Uint16,
        Int32,
        Float,
        Double
    };

    /**
     * Byte widths indexed by DataType ordinal, so the order must match the enum: Double is ordinal
     * 4, which gives 8.
     */
    private static final int DataSize[] = new int[] {2, 2, 4, 4, 8};


    public HpfFile(String filename) throws Exception {
        file = new RandomAccessFile (filename, "r");

        // The cast throws ClassCastException when the chunk at offset 0 does not carry id 0x1000,
        // because getChunk then returns some other type.
        Header header = (Header) getChunk(0);
        Chunk chunk;
        while (true) {
            // readChunk leaves the file pointer just past the chunk it read, so each pass reads
            // the next chunk in sequence. Chunks with an unrecognised id come back as plain Chunk
            // and are skipped.
            chunk = getChunk(file.getFilePointer());
            if (chunk instanceof ChannelInformation) {
                channelInformation = (ChannelInformation)chunk;
                break;
            } else if (chunk instanceof DataChunk) {
                // Reaching sample data before any channel information means the file has none, so
                // construction stops here.
                throw new Exception ("Channel Information not found");
            }
        }

        index = new Index(header.getIndexChunkOffset());
        // Loading the chunk for sample 0 up front means dataChunk is never null when getSamples
        // runs.
        dataChunk = new DataChunk(index.getEntry(0));
    }


    // Stores scale*(value-offset) for each channel of the sample at sampleIndex into samples.
    // The first item in the samples array corresponds to the first channel.
    public void getSamples(int[] samples, long sampleIndex, double offset, double scale) throws Exception {
        // Rereads only when the cached chunk does not cover the sample, so sequential reads within
        // one chunk cost no I/O.
        if (!dataChunk.contains(sampleIndex)) {
            dataChunk.setIndexEntry(index.getEntry(sampleIndex));
        }

        dataChunk.getSamples(samples, sampleIndex, offset, scale);
    }


    
    public int getChannels () { return channelInformation.getChannels(); }
    /**
     * Narrows the long total to int, so totals above Integer.MAX_VALUE wrap.
     */
    public int getTotalSamples() { return (int)index.getTotalSamples(); }




    /**
     * Decodes length bytes as a little-endian unsigned value, with the lowest byte first. For
     * example, bytes 00 10 00 00 00 00 00 00 give 0x1000, the header id. Masking with 0xff keeps
     * negative bytes from sign-extending.
     */
    private long assembleInteger (byte[] buffer, int offset, int length) {
        long value = 0;
        for (int i=0; i<length; i++) value |= (long)(buffer[offset + i] & 0xff) << (8*i);
        return value;
    }


    /**
     * Calling this a second time does nothing, because file is already null.
     */
    public void close() throws IOException {
        if (file != null) file.close();
        file = null;
    }

    
    /**
     * Header layout: creator id in bytes 16-19, file version in bytes 20-27, and the absolute
     * offset of the index chunk in bytes 28-35.
     */
    private class Header extends Chunk {
        public Header () throws Exception {
            super (0);
            if (getChunkId() != 0x1000) throw new Exception ("Invalid header chunk Id");
        }
        
        private Header (byte[] buffer) {
            super (buffer);
        }

        public int getCreatorId() {
            return (int)assembleInteger(buffer, 16, 4);
        }
	
	public long getFileVersion() {
            return assembleInteger(buffer, 20, 8);
        }
        
        public long getIndexChunkOffset() {
            return assembleInteger(buffer, 28, 8);
        }

    }
    
    /**
     * Reads the chunk at offset into a fresh buffer, starting from 16 bytes and growing it to the
     * chunk size.
     */
    private byte[] readChunk (long offset) throws Exception {
        return readChunk (offset, new byte[16]);
    }

    private byte[] readChunk (long offset, byte[] buffer) throws Exception {
        // Read the first 16 bytes to find the chunk size.
        file.seek(offset);
        // Reads the 16-byte prefix holding the id and the size, then rejects sizes below 0x10000
        // or above 0x40000000 bytes before allocating anything.
        file.read(buffer, 0, 16);
        long chunkSize = assembleInteger(buffer, 8, 8);

        if (chunkSize < 0x10000 || chunkSize > 0x40000000) {
            throw new Exception ("Invalid chunk of size " + chunkSize);
        }

        // We have the chunk size, allocate the necessary buffer ..
        if (buffer.length < chunkSize) buffer = Arrays.copyOf (buffer, (int)chunkSize);
        // The buffer was grown with Arrays.copyOf only if it was shorter than chunkSize, which
        // keeps the 16 prefix bytes. A longer buffer passed in is reused, and its bytes past
        // chunkSize keep their earlier contents.
        file.read (buffer, 16, (int)chunkSize-16);
        return buffer;
    }

    /**
     * Reads a chunk and rewraps its bytes as the typed class matching its id, or returns it
     * untyped when the id is unknown. DataChunk also receives offset so that its index entry
     * records where it lives.
     */
    private Chunk getChunk (long offset) throws Exception {
        Chunk chunk = new Chunk(offset);

        long chunkId = chunk.getChunkId();
        // Ids must fit in 32 bits so that the int switch below cannot confuse two different ids.
        if ((chunkId & 0xffffffff00000000l) != 0) throw new Exception ("Invalid chunk Id");
        
        switch ((int)chunkId) {
            case 0x1000: return new Header (chunk.buffer);
            case 0x2000: return new ChannelInformation(chunk.buffer);
            case 0x3000: return new DataChunk(chunk.buffer, offset);
            case 0x6000: return new Index(chunk.buffer);
        }
        return chunk;
    }

    /**
     * Channel layout: group id in bytes 16-19 and channel count in bytes 20-23.
     */
    private class ChannelInformation extends Chunk {
        public ChannelInformation(byte[] buffer) {
            super(buffer);
        }
        
        
        public ChannelInformation (long offset) throws Exception {
            super (offset);
        }

        public int getGroupId() {
            return (int)assembleInteger(buffer, 16, 4);
        }
        
        public int getChannels() {
            return (int)assembleInteger(buffer, 20, 4);
        }
    }
    

    /**
     * One 40-byte directory record made of five 8-byte fields; only the first sample, the sample
     * count and the file offset are kept.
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
     * A 40-byte index record: first sample, sample count, expected chunk id, expected group id,
     * and the chunk's file offset.
     */
    private class IndexEntry extends DataDirectoryEntry {
        private final long chunkId;
        private final long groupId;

        public IndexEntry (long sampleOffset, long sampleCount, long chunkId, long groupId, long fileOffset) {
            super (sampleOffset, sampleCount, 0, 0, fileOffset);
            this.chunkId = chunkId;
            this.groupId = groupId;
        }

        public long getChunkId() {
            return chunkId;
        }

        public long getGroupId() {
            return groupId;
        }

    }
    
    /**
     * Expects the directory in the last 0x10000 bytes of the file. Checking byte 1 for 0x60 tests
     * the high byte of a little-endian 0x6000 id.
     */
    private class DataDirectory {
        private final DataDirectoryEntry[] directory;

        public DataDirectory() throws Exception {
            file.seek(file.length()-0x10000);
            byte[] data = new byte[0x10000];
            file.read(data);
            
            if (data[1] != 0x60) throw new Exception ("Data directory not found");
            
            long numEntries = HpfFile.this.assembleInteger(data, 16, 8);
            if (numEntries <= 0 || numEntries > (0x10000-24)/5) {
                throw new Exception ("Invalid data directory");
            }
            
            directory = new DataDirectoryEntry[((int)numEntries)];

            long part[] = new long[5];
            for (int i=0; i<numEntries; i++) {
                for (int j=0; j<5; j++) {
                    part[j] = HpfFile.this.assembleInteger(data, 24+i*5*8+j*8, 8);
                }

                directory [i] = new DataDirectoryEntry (part[0], part[1], part[2], part[3], part[4]);
            }
        }

        public long getTotalSamples () {
            return directory[directory.length-1].getSampleOffset() + directory[directory.length-1].getSampleCount();
        }

        public DataDirectoryEntry getEntry (long sampleIndex) {
            int entry = Arrays.binarySearch (directory, new DataDirectoryEntry (sampleIndex, 1, 0, 0, 0), new Comparator<DataDirectoryEntry>() {
                    @Override public int compare (DataDirectoryEntry a, DataDirectoryEntry b) {
                        return Long.compare (a.getSampleOffset(), b.getSampleOffset());
                    }
                });
            // A miss returns -(insertion point)-1, so -entry-2 selects the entry whose first
            // sample is the largest one below sampleIndex.
            if (entry < 0) entry = -entry-2;
            return directory[entry];
        }

    }

    /**
     * Decodes a data block located through a DataDirectoryEntry, with the per-channel data offsets
     * read from 8-byte slots starting at byte 32.
     */
    private class DataBlock {
        private DataDirectoryEntry dirEntry;
        private byte[] buf = new byte[16];
        private int offsets[];

        public DataBlock (DataDirectoryEntry dirEntry) throws Exception {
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

            // Byte 1 is the high byte of a little-endian 0x3000 data id.
            if (buf[1] != 0x30) throw new Exception("Invalid data block type");

            long blockSize = HpfFile.this.assembleInteger(buf, 8, 8);

            if (blockSize < 0x20 || blockSize > 0x40000000) {
                throw new Exception ("Invalid data block of size " + blockSize);
            }

            if (buf.length < blockSize) buf = new byte [(int)blockSize];

            // Read the remainder of the block ..
            file.read(buf, 16, (int)blockSize-16);

            int channels = (int)HpfFile.this.assembleInteger(buf, 28, 4);

            if (offsets == null || offsets.length != channels) {
                if (offsets != null) System.err.println ("Number of channels changed!");
                offsets = new int[channels];
            }

            for (int i=0; i<channels; i++) offsets[i] = (int)HpfFile.this.assembleInteger(buf, 32 + i*8, 4);
        }

        public int getChannels() {
            return offsets.length;
        }

        public boolean contains (long sampleIndex) {
            return dirEntry.getSampleOffset() <= sampleIndex && sampleIndex < dirEntry.getSampleOffset()+dirEntry.getSampleCount();
        }

        public void getSamples (int[] samples, long sampleIndex, double offset, double scale) {
            int dataSize = DataSize[dataType.ordinal()];
            for (int i=0; i<samples.length && i<HpfFile.this.dataChunk.getChannels(); i++) {
                long value = HpfFile.this.assembleInteger (buf, offsets[i] + dataSize*(int)(sampleIndex-dirEntry.getSampleOffset()), dataSize);
                switch (dataType) {
                case Uint16:
                    samples[i] = (int)(scale*(Double.longBitsToDouble(value)-offset));
                    break;
                }
            }
        }
    }

    /**
     * Parses the index once into IndexEntry objects; entries must be sorted by first sample for
     * the binary search in getEntry.
     */
    private class Index extends Chunk {
        private final IndexEntry indexEntries[];

        public Index(long offset) throws Exception {
            super (offset);
            if (getChunkId() != 0x6000) throw new Exception ("Data index not found");
            indexEntries = extractEntries();
            // Drops the raw bytes after parsing, so getChunkId and other buffer reads must not be
            // called on an Index afterwards.
            buffer = null;
        }

        public Index(byte[] buffer) throws Exception {
            super (buffer);
            indexEntries = extractEntries();
            this.buffer = null;
        }

        private IndexEntry[] extractEntries() throws Exception {
            long numEntries = HpfFile.this.assembleInteger(buffer, 16, 8);
            // The count sits at bytes 16-23 and the entries start at byte 24, each 40 bytes; a
            // count that would run past the buffer, or one of zero or less, is rejected.
            if (numEntries <= 0 || numEntries > (buffer.length-24)/40) {
                throw new Exception ("Invalid data index");
            }
            IndexEntry[] indexEntries = new IndexEntry [(int)numEntries];

            long part[] = new long[5];
            for (int i=0; i<numEntries; i++) {
                for (int j=0; j<5; j++) {
                    part[j] = HpfFile.this.assembleInteger(buffer, 24+i*5*8+j*8, 8);
                }

                indexEntries[i] = new IndexEntry (part[0], part[1], part[2], part[3], part[4]);
            }

            return indexEntries;
        }

        public long getTotalSamples () {
            return indexEntries[indexEntries.length-1].getSampleOffset() + indexEntries[indexEntries.length-1].getSampleCount();
        }

        public IndexEntry getEntry (long sampleIndex) {
            int entry = Arrays.binarySearch (indexEntries, new IndexEntry (sampleIndex, 1, 0, 0, 0), new Comparator<IndexEntry>() {
                    @Override public int compare (IndexEntry a, IndexEntry b) {
                        return Long.compare (a.getSampleOffset(), b.getSampleOffset());
                    }
                });
            // For example, with first samples 0, 1000 and 2000, a request for 1500 has insertion
            // point 2, so the search returns -3 and -(-3)-2 gives entry 1. A sample before the
            // first entry yields -1, and the array access throws ArrayIndexOutOfBoundsException.
            if (entry < 0) entry = -entry-2;
            return indexEntries[entry];
        }

    }

    /**
     * Data chunk layout: group id in bytes 16-19, first sample in bytes 20-27, channel count in
     * bytes 28-31, and an 8-byte slot per channel from byte 32, whose low 4 bytes give that
     * channel's data offset within the chunk.
     */
    private class DataChunk extends Chunk {
        private IndexEntry indexEntry;
        private int offsets[];

        public DataChunk (IndexEntry indexEntry) throws Exception {
            super(indexEntry.getFileOffset());
            finishSetIndexEntry (indexEntry);
        }

        private DataChunk (byte[] buffer, long fileOffset) {
            super(buffer);

            // When the chunk is met while scanning rather than through the index, its own header
            // supplies the index entry: first sample, a 4-byte count at bytes 36-39, its id, its
            // group id and its file offset.
            indexEntry = new IndexEntry (HpfFile.this.assembleInteger(buffer, 20, 8),
            HpfFile.this.assembleInteger(buffer, 36, 4),
            getChunkId(),
            HpfFile.this.assembleInteger(buffer, 16, 4),
            fileOffset);
            
            setOffsets();
        }

        public IndexEntry getIndexEntry() {
            return indexEntry;
        }

        private void finishSetIndexEntry (IndexEntry indexEntry) throws Exception {
            this.indexEntry = indexEntry;
            // Confirms that the bytes read at the index entry's offset are the chunk the index
            // described.
            if (getChunkId() != indexEntry.getChunkId()) throw new Exception ("Invalid data block id");
            if (getGroupId() != indexEntry.getGroupId()) throw new Exception ("Invalid data group id");
            setOffsets();
        }

        private void setOffsets() {
            int channels = getChannels();

            // offsets is reallocated only when the channel count changes, so reloading chunks of
            // the same width produces no garbage.
            if (offsets == null || offsets.length != channels) {
                if (offsets != null) System.err.println ("Number of channels changed!");
                offsets = new int [channels];
            }

            for (int i=0; i<channels; i++) {
                offsets[i] = (int)assembleInteger(buffer, 32 + i*8, 4);
            }
        }

        public int getGroupId() {
            return (int)assembleInteger(buffer, 16, 4);
        }

        public int getChannels() {
            return (int)assembleInteger(buffer, 28, 4);
        }

        public boolean contains (long sampleIndex) {
            return indexEntry.getSampleOffset() <= sampleIndex &&
            sampleIndex < indexEntry.getSampleOffset()+indexEntry.getSampleCount();
        }

        public void getSamples (int[] samples, long sampleIndex, double offset, double scale) {
            int dataSize = DataSize[dataType.ordinal()];
            // Fills at most as many channels as the caller's array holds, so a short array simply
            // receives the first channels.
            for (int i=0; i<samples.length && i<HpfFile.this.dataChunk.getChannels(); i++) {
                // Byte position is the channel offset plus width times the distance into the
                // chunk. For example, with offset 0x100, first sample 1000 and sample 1003 as
                // doubles, the value is read at 0x100 + 8*3 = 0x118. The int cast truncates the
                // scaled result toward zero.
                long value = HpfFile.this.assembleInteger (buffer, offsets[i] + dataSize*(int)(sampleIndex-indexEntry.getSampleOffset()), dataSize);
                switch (dataType) {
                    case Int16:
                    if ((value & 0x8000) != 0) value = 0x10000 - value;
                case Uint16:
                case Int32:
                    samples[i] = (int)(scale*(value-offset));
                    break;
                case Float:
                    samples[i] = (int)(scale*(Float.intBitsToFloat((int)(value & 0xffffffff))-offset));
                    break;
                case Double:
                    samples[i] = (int)(scale*(Double.longBitsToDouble(value)-offset));
                    break;
                }
            }
        }

        public void setIndexEntry(IndexEntry indexEntry) throws Exception {
            // Passes the current buffer to readChunk, so it is reused whenever it is large enough
            // for the new chunk.
            buffer = readChunk (indexEntry.getFileOffset(), buffer);
            finishSetIndexEntry (indexEntry);
        }
    }
}
