/*
 * Runs the command-line Decode.main on several paths and checks that a file which fails is
 * reported on stderr while later files are still decoded. It also checks the summary lines, the
 * .bcd bytes and the .xml written beside each capture. Output is captured by swapping System.out
 * and System.err, and the finally block restores them even if main throws.
 */
package com.daldetro.a7trk.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecodeTest
{
  @TempDir
  File dir;

  /**
   * Kept across decode calls within one test, so stderr text builds up over them.
   */
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private String decode(String... args)
  {
    PrintStream out = System.out, errOut = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    System.setErr(new PrintStream(err, true));
    try
    {
      Decode.main(args);
    }
    finally
    {
      System.setOut(out);
      System.setErr(errOut);
    }
    return buf.toString();
  }

  private byte[] read(File file) throws Exception
  {
    return Files.readAllBytes(file.toPath());
  }

  @Test
  void decodesEachFileAndGoesOnAfterOneFails() throws Exception
  {
    String tape = Captures.dat(dir, "tape", null, false, false).getPath();
    // A capture without a record: every word at the 2048 centre, forward motion.
    ByteBuffer quiet = ByteBuffer.allocate(16 * 4000).order(ByteOrder.LITTLE_ENDIAN);
    // Each 16-byte group holds seven channel words at 2048 and, at offset 14, the 0xffff forward
    // flag Captures.dat writes, giving 4000 file records.
    while (quiet.hasRemaining())
      quiet.putShort((short) (quiet.position() % 16 == 14 ? 0xffff : 2048));
    File none = new File(dir, "quiet.dat");
    Files.write(none.toPath(), quiet.array());
    String out = decode(new File(dir, "missing.dat").getPath(),
                        new File(dir, "notes.txt").getPath(), none.getPath(), tape);

    assertTrue(err.toString().contains("FileNotFoundException"), err.toString());
    assertTrue(err.toString().contains("Unsupported file extension"), err.toString());
    // Summary lines are matched character for character, as Decode prints them.
    assertTrue(out.contains(none + ": 0 Records, 0 Gap Junk0 Fixups 0 Errors"), out);
    assertTrue(out.contains(tape + ": 3 Records, 0 Gap Junk0 Fixups 0 Errors"), out);
    assertTrue(out.contains(tape + ":  Spacing 40: 3 Records"), out);
    assertArrayEquals(Captures.bcd(), read(new File(dir, "tape.bcd")));
    String xml = new String(read(new File(dir, "tape.xml")), "UTF-8");
    assertTrue(xml.contains("filename=\"" + tape + "\""), xml);
    assertTrue(xml.split("<record ").length == 4, xml);
  }

  @Test
  void bareNameInDottedFolderFallsBackToDat() throws Exception
  {
    // The dot in the folder name leads to "Cannot parse" on stderr for the bare name, yet tape.dat
    // is still found and decoded.
    File folder = new File(dir, "tapes.v1");
    folder.mkdir();
    Captures.dat(folder, "tape", null, false, false);
    String out = decode(new File(folder, "tape").getPath());

    assertTrue(err.toString().contains("Cannot parse"), err.toString());
    assertTrue(out.contains("3 Records"), out);
    assertArrayEquals(Captures.bcd(), read(new File(folder, "tape.bcd")));
  }
}
