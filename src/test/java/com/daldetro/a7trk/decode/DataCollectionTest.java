/*
 * Round-trips a decoder's description. It evaluates the capture with a dropped pulse, moves the
 * start, writes NAME.xml with writeInfo, and loads it back through DataCollection. It then
 * compares the data file's bounds, each region's parameters, and each record's bounds, errors and
 * motion.
 */
package com.daldetro.a7trk.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataCollectionTest
{
  @TempDir
  File dir;

  @Test
  void writtenDescriptionLoadsBackTheSame() throws Exception
  {
    TapeDecoder td = new TapeDecoder(Captures.dat(dir, "drop", null, true, false).getPath());
    td.getDataFile().setArtifactId("box/drop");
    // A null watcher runs the evaluation without progress reporting.
    td.evaluate(null);
    // As S does: the start moves past the outermost region's start.
    td.setStart(2000);
    td.writeInfo();

    DataFile written = td.getDataFile();
    DataFile loaded = new DataCollection(new File(dir, "drop.xml").getPath()).getDataFile();
    assertEquals("box/drop", loaded.getArtifactId());
    assertEquals(written.getStart(), loaded.getStart());
    assertEquals(2000, loaded.getStart());
    assertEquals(written.getEnd(), loaded.getEnd());

    TapeParametersList wl = written.getTapeParameters(), ll = loaded.getTapeParameters();
    // The bad second record leads to a second region, and the assertion message states that this
    // region is the low-clip one.
    assertEquals(2, wl.getCount());
    assertTrue(wl.get(1).getLowClip(), "the retry made a low clip region");
    assertEquals(wl.getCount(), ll.getCount());
    for (int i = 0; i < wl.getCount(); i++)
    {
      TapeParameters w = wl.get(i), l = ll.get(i);
      assertEquals(w.getStart(), l.getStart());
      assertEquals(w.getEnd(), l.getEnd());
      assertEquals(w.getLowClip(), l.getLowClip());
      assertEquals(w.getGain(), l.getGain());
      assertEquals(w.getWidth(), l.getWidth());
      assertEquals(w.getCrowd(), l.getCrowd());
      assertEquals(w.getGather(), l.getGather());
      assertEquals(w.getMaxSpace(), l.getMaxSpace());
      assertArrayEquals(w.getSkew(), l.getSkew());
      assertArrayEquals(w.getBaseLimit(), l.getBaseLimit());
      // Only the getClip(true, c) values are compared, for each of the seven channels.
      for (int c = 0; c < 7; c++)
        assertEquals(w.getClip(true, c), l.getClip(true, c));
    }

    assertEquals(written.getRecords().getCount(), loaded.getRecords().getCount());
    for (int i = 0; i < written.getRecords().getCount(); i++)
    {
      Record w = written.getRecords().get(i), l = loaded.getRecords().get(i);
      assertEquals(w.getStart(), l.getStart());
      assertEquals(w.getEnd(), l.getEnd());
      assertEquals(w.getErrors(), l.getErrors());
      // The capture is forward, so every loaded record must report forward motion.
      assertTrue(l.getMotionForward());
    }
    assertTrue(loaded.getRecords().get(1).getErrors() > 0);
  }
}
