/*
 * Exercises TapeDecoder and the raw readers directly. An .hpf capture and a reversed .dat capture
 * must decode to the same bytes as a forward one. The flat and .dat readers must agree under seek
 * and under advance. Reopening the written xml must give the same output. Skew calibration must
 * undo channel delays, even with one channel dead. Error totals and next-error search must point
 * at the bad record.
 */
package com.daldetro.a7trk.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TapeDecoderTest
{
  @TempDir
  File dir;

  /**
   * write(null) puts NAME.bcd beside the input, named after the input less its last extension.
   */
  private byte[] decode(File file) throws Exception
  {
    new TapeDecoder(file.getPath()).write(null);
    String name = file.getName();
    return Files.readAllBytes(
        new File(dir, name.substring(0, name.lastIndexOf('.')) + ".bcd").toPath());
  }

  @Test
  void hpfAndReverseDatGiveTheSameRecords() throws Exception
  {
    assertArrayEquals(Captures.bcd(), decode(Captures.hpf(dir, "h")));
    assertArrayEquals(Captures.bcd(), decode(Captures.dat(dir, "r", null, false, true)));
    // The reversed capture's xml records its direction as reverse.
    assertTrue(new String(Files.readAllBytes(new File(dir, "r.xml").toPath()))
        .contains("direction=\"reverse\""));
  }

  @Test
  void flatRawSourceReadsTheDatLayout() throws Exception
  {
    String name = Captures.dat(dir, "f", null, false, false).getPath();
    RawSource dat = new DatRawSource(new DataFile(name, 7, -1, -1));
    RawSource flat = new FlatRawSource(new DataFile(name, 7, -1, -1));
    // A reader advanced from the start gives the samples that a seek gives.
    RawSource read = new DatRawSource(new DataFile(name, 7, -1, -1));
    assertEquals(dat.getLength(), flat.getLength());
    dat.setPosition(3001);
    flat.setPosition(3001);
    // This reader reaches 3001 only by advancing from its start, to compare against the seeks
    // above.
    while (read.getPosition() < 3001)
      read.advance();
    for (int i = 0; i < 200; i++)
    {
      // The three readers are compared over 200 steps from position 3001.
      assertArrayEquals(dat.getSamples(), flat.getSamples());
      assertArrayEquals(read.getSamples(), dat.getSamples());
      dat.advance();
      flat.advance();
      read.advance();
    }
  }

  @Test
  void reopeningTheWrittenXmlGivesTheSameBytes() throws Exception
  {
    decode(Captures.dat(dir, "tape", null, false, false));
    File bcd = new File(dir, "tape.bcd");
    assertTrue(bcd.delete());

    TapeDecoder td = new TapeDecoder(new File(dir, "tape.xml").getPath());
    assertEquals(3, td.getNumRecords());
    // A write that fails does not keep the decoder busy.
    ProgressWatcher watcher = (ProgressWatcher) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ProgressWatcher.class}, (p, m, a) -> null);
    // A folder in place of tape.bcd makes the write fail with IOException. The second write, after
    // the folder is removed, shows the failure left the decoder usable.
    assertTrue(bcd.mkdir());
    assertThrows(IOException.class, () -> td.write(watcher));
    assertTrue(bcd.delete());
    td.write(watcher);
    assertArrayEquals(Captures.bcd(), Files.readAllBytes(bcd.toPath()));
  }

  @Test
  void calibrationUndoesChannelDelays() throws Exception
  {
    int[] delay = {0, 3, 8, 1, 5, 2, 6};
    TapeDecoder td = new TapeDecoder(Captures.dat(dir, "skew", delay, false, false).getPath());
    // Expected skew is 8 - delay[c]: channel 2, delayed 8, gets 0, and channel 0 gets 8. After
    // calibration the decode has no errors and gives the usual bytes.
    td.calibrate(null);
    for (int c = 0; c < 7; c++)
      assertEquals(8 - delay[c], td.getTapeParameters().getSkew()[c], "channel " + c);
    td.write(null);
    assertEquals(0, td.getErrorTotal());
    assertArrayEquals(Captures.bcd(), Files.readAllBytes(new File(dir, "skew.bcd").toPath()));

    // With a dead channel the others still come out near their skews.
    File dead = Captures.dat(dir, "dead", delay, false, false);
    byte[] data = Files.readAllBytes(dead.toPath());
    // Bytes 8 and 9 of each group are channel 4's little-endian word; 0x00, 0x08 makes it 2048,
    // the centre level, so channel 4 is flat and is left out of the check.
    for (int i = 0; i < data.length; i += 16)
    {
      data[i + 8] = 0;
      data[i + 9] = 8;
    }
    Files.write(dead.toPath(), data);
    td = new TapeDecoder(dead.getPath());
    td.calibrate(null);
    for (int c = 0; c < 7; c++)
      assertTrue(c == 4 || Math.abs(8 - delay[c] - td.getTapeParameters().getSkew()[c]) <= 1,
                 "channel " + c);
  }

  @Test
  void errorTotalIsTheSumAndNextErrorLandsInTheBadRecord() throws Exception
  {
    // Only the second record loses a pulse, so it alone has errors and the total equals its count;
    // records are numbered from 1.
    TapeDecoder td = new TapeDecoder(Captures.dat(dir, "drop", null, true, false).getPath());
    td.write(null);
    assertEquals(3, td.getNumRecords());
    assertEquals(0, td.getRecord(1).getErrors());
    assertTrue(td.getRecord(2).getErrors() > 0);
    assertEquals(0, td.getRecord(3).getErrors());
    assertEquals(td.getRecord(2).getErrors(), td.getErrorTotal());

    td.setPosition(td.getRecord(1).getStart());
    long error = td.getNextError();
    assertTrue(error >= td.getRecord(2).getStart() && error <= td.getRecord(2).getEnd(),
               "error at " + error);

    // Moving on from the first record into the second gives the second's evaluation.
    td.setPosition(td.getRecord(1).getStart());
    // Advancing 100 positions past record 2's start, from record 1, must switch the error count to
    // record 2's.
    while (td.getPosition() < td.getRecord(2).getStart() + 100)
      td.advance();
    assertEquals(td.getRecord(2).getErrors(), td.getErrorCount());
  }
}
