package com.daldetro.a7trk.decode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Test helper: writes the small captures of shared/TESTDATA.md into a folder, and gives the bytes
 * a right decode of them writes to NAME.bcd.
 */
public final class Captures
{
  /** File records between rows, and of quiet before, between and after records. */
  static final int Row = 20, Quiet = 1500;

  /** The rows of the three records, each with odd parity in bit 6. */
  static final int[][] Records = records();

  private Captures()
  {
  }

  private static int[][] records()
  {
    // The fixed seed gives the same rows on every run, so bcd() and the expected counts stay
    // stable. Each record has 20 to 60 rows.
    Random random = new Random(7);
    int[][] records = new int[3][];
    for (int r = 0; r < records.length; r++)
    {
      int lrc;
      do
      {
        records[r] = new int[20 + random.nextInt(41)];
        lrc = 0;
        for (int i = 0; i < records[r].length; i++)
        {
          int v = random.nextInt(64);
          // Bit 6 is set when the low six bits have an even count. For example, v = 3 becomes
          // 0x43, with three bits.
          records[r][i] = Integer.bitCount(v) % 2 == 0 ? v | 0x40 : v;
          lrc ^= records[r][i];
        }
      } while (lrc == 0);
    }
    return records;
  }

  /** What NAME.bcd holds after a right decode: the rows, bit 7 set on each record's first. */
  public static byte[] bcd()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int[] rows : Records)
    {
      for (int i = 0; i < rows.length; i++)
        out.write(i == 0 ? rows[i] | 0x80 : rows[i]);
    }
    return out.toByteArray();
  }

  /**
   * The signal of each channel at each file record: a Gaussian pulse of alternating sign for each
   * 1 bit, channel c delayed by delay[c] samples (half file records). With drop, the fifth pulse
   * of channel 2 in the second record is left out.
   */
  static int[][] signal(int[] delay, boolean drop)
  {
    // Leading quiet, then for each record its rows plus four row slots and quiet. A 20-row record
    // adds 24 * 20 + 1500 = 1980.
    int length = Quiet;
    for (int[] rows : Records)
      length += (rows.length + 4) * Row + Quiet;
    double[][] level = new double[7][length];
    // Polarity alternates per channel over the whole tape, not per record.
    int[] sign = {1, 1, 1, 1, 1, 1, 1};
    int t = Quiet;
    for (int r = 0; r < Records.length; r++)
    {
      int[] rows = Records[r];
      int lrc = 0;
      // After the rows come three empty slots, then the XOR of the rows.
      for (int i = 0; i <= rows.length + 3; i++)
      {
        int value = i < rows.length ? rows[i] : i == rows.length + 3 ? lrc : 0;
        if (i < rows.length)
          lrc ^= value;
        for (int c = 0; c < 7; c++)
        {
          if ((value & (1 << c)) == 0)
            continue;
          double peak = 900 * sign[c];
          // The sign flips before a pulse is dropped, so the neighbours of a dropped pulse share
          // one polarity.
          sign[c] = -sign[c];
          if (drop && r == 1 && c == 2 && i == nthPulse(rows, 2, 5))
            continue;
          // delay counts samples, and a file record holds two, hence / 2.0.
          double centre = t + i * Row + (delay == null ? 0 : delay[c] / 2.0);
          for (int x = (int) centre - 12; x <= centre + 12; x++)
          {
            // d halves the distance, so the pulse spans ±6 widths over ±12 file records. The
            // leading quiet keeps x from going negative.
            double d = (x - centre) / 2.0;
            level[c][x] += peak * Math.exp(-d * d / 2);
          }
        }
      }
      t += (rows.length + 4) * Row + Quiet;
    }
    Random noise = new Random(11);
    int[][] signal = new int[7][length];
    for (int c = 0; c < 7; c++)
    {
      for (int x = 0; x < length; x++)
        signal[c][x] = (int) Math.round(level[c][x]) + noise.nextInt(9) - 4;
    }
    return signal;
  }

  /** The row index of the n-th 1 bit of channel c. */
  static int nthPulse(int[] rows, int c, int n)
  {
    for (int i = 0; i < rows.length; i++)
    {
      if ((rows[i] & (1 << c)) != 0 && --n == 0)
        return i;
    }
    throw new IllegalStateException("too few pulses");
  }

  /** Writes NAME.dat; reverse writes the tape as read backwards, flagged reverse motion. */
  public static File dat(File dir, String name, int[] delay, boolean drop, boolean reverse)
      throws IOException
  {
    int[][] signal = signal(delay, drop);
    int length = signal[0].length;
    // 16 bytes per file record: seven channel words, then a flag word.
    ByteBuffer buf = ByteBuffer.allocate(16 * length).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < length; i++)
    {
      int x = reverse ? length - 1 - i : i;
      for (int c = 0; c < 7; c++)
        buf.putShort((short) (2048 + (reverse ? -signal[c][x] : signal[c][x])));
      buf.putShort((short) (reverse ? 0xfffd : 0xffff));
    }
    return write(new File(dir, name + ".dat"), buf);
  }

  /** Writes NAME.hpf, with the samples in data chunks of 4000. */
  public static File hpf(File dir, String name) throws IOException
  {
    int[][] signal = signal(null, false);
    int length = signal[0].length;
    int per = 4000;
    // Rounds up, so the last chunk holds the remainder. For example, 8500 samples make 3 chunks,
    // the last with 500.
    int chunks = (length + per - 1) / per;
    // A 64-byte chunk header, then each channel's full 4000 doubles, even in a short last chunk.
    int dataSize = 64 + 7 * per * 8;
    ByteBuffer buf = ByteBuffer.allocate(0x20000 + chunks * dataSize + 0x10000)
        .order(ByteOrder.LITTLE_ENDIAN);
    long index = 0x20000 + (long) chunks * dataSize;
    buf.putLong(0, 0x1000).putLong(8, 0x10000).putLong(28, index);
    buf.putLong(0x10000, 0x2000).putLong(0x10008, 0x10000).putInt(0x10014, 7);
    buf.putLong((int) index, 0x6000).putLong((int) index + 8, 0x10000)
        .putLong((int) index + 16, chunks);
    for (int k = 0; k < chunks; k++)
    {
      int at = 0x20000 + k * dataSize;
      int first = k * per;
      int count = Math.min(per, length - first);
      buf.putLong(at, 0x3000).putLong(at + 8, dataSize).putInt(at + 16, 1)
          .putLong(at + 20, first).putInt(at + 28, 7);
      for (int c = 0; c < 7; c++)
      {
        buf.putInt(at + 32 + c * 8, 64 + c * per * 8);
        for (int i = 0; i < count; i++)
          buf.putDouble(at + 64 + (c * per + i) * 8, signal[c][first + i] / 1200.0);
      }
      // Index entries are 40 bytes each, starting 24 bytes into the index.
      int entry = (int) index + 24 + k * 40;
      buf.putLong(entry, first).putLong(entry + 8, count).putLong(entry + 16, 0x3000)
          .putLong(entry + 24, 1).putLong(entry + 32, at);
    }
    return write(new File(dir, name + ".hpf"), buf);
  }

  private static File write(File file, ByteBuffer buf) throws IOException
  {
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(buf.array());
    }
    return file;
  }
}
