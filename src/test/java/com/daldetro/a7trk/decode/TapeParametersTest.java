/*
 * Tests TapeParametersList and TapeParameters through their public calls. Regions added by start
 * and end nest under the smallest region that fully holds them, and a lookup by position returns
 * the innermost region covering it. A child reads any setting it does not change from its
 * ancestors. Each test builds a fresh list, so the tests share no state.
 */
package com.daldetro.a7trk.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class TapeParametersTest
{
  @Test
  void regionsNestLookUpAndRemove() throws Exception
  {
    TapeParametersList tpl = new TapeParametersList(7);
    TapeParameters root = tpl.add(0, 1000);
    TapeParameters a = tpl.add(100, 500);
    TapeParameters b = tpl.add(600, 900);
    // inner (200 to 300) lies inside both root and a, and its parent is expected to be a, the
    // smaller of the two.
    TapeParameters inner = tpl.add(200, 300);
    assertSame(a, inner.getParent());
    assertSame(root, b.getParent());
    // Each span crosses a boundary of a: 400 to 700 passes its end at 500, and 50 to 150 passes
    // its start at 100. Partial overlap is rejected rather than nested.
    assertThrows(Exception.class, () -> tpl.add(400, 700));
    assertThrows(Exception.class, () -> tpl.add(50, 150));

    assertSame(inner, tpl.getTapeParameters(250));
    assertSame(a, tpl.getTapeParameters(350));
    assertSame(b, tpl.getTapeParameters(700));
    // 550 lies between a (ends at 500) and b (starts at 600), so only root covers it.
    assertSame(root, tpl.getTapeParameters(550));
    inner.setEnd(400);
    assertSame(inner, tpl.getTapeParameters(350));
    // Ending at 600 would cross a's end at 500, so the change is refused.
    assertThrows(Exception.class, () -> inner.setEnd(600));

    // Removing a moves inner up to root, and a position that only a covered, such as 150, falls
    // back to root.
    tpl.remove(a);
    assertSame(root, inner.getParent());
    assertSame(inner, tpl.getTapeParameters(250));
    assertSame(root, tpl.getTapeParameters(150));
    tpl.remove(root);
    assertEquals(3, tpl.getCount());
  }

  @Test
  void childInheritsAndWritesOnlyItsChanges() throws Exception
  {
    TapeParametersList tpl = new TapeParametersList(7);
    TapeParameters root = tpl.add(0, 1000);
    root.setCrowd(7);
    root.getSkew()[3] = 2;
    root.setClip(100, 5);
    TapeParameters child = tpl.add(100, 500);
    // The child starts with root's crowd, clip and skew values.
    assertEquals(7, child.getCrowd());
    assertEquals(100, child.getClip(true, 5));
    assertArrayEquals(root.getSkew(), child.getSkew());
    // The child's skew is its own array, so writing index 3 on the child leaves root's 2 in place.
    child.getSkew()[3] = 4;
    assertEquals(2, root.getSkew()[3]);

    // Width 8 is read back as 9 while 11 is kept, so the stored width is not always the value
    // passed in.
    child.setWidth(8);
    assertEquals(9, child.getWidth());
    child.setWidth(11);
    assertEquals(11, child.getWidth());

    // Only start, end and the fields the child changed (skew and width) are expected in the
    // output, and the inherited crowd and clip are left out. Line separators become \n so the
    // expected text holds on every platform.
    StringWriter text = new StringWriter();
    BufferedWriter writer = new BufferedWriter(text);
    child.write(writer, 0);
    writer.close();
    assertEquals("<tapeparameters start=\"100\" end=\"500\"\n"
                 + " skew=\"0,0,0,4,0,0,0\" width=\"11\" />\n",
                 text.toString().replace(System.lineSeparator(), "\n"));
  }

  @Test
  void lowClipTakesTheNearestAncestorWithoutIt() throws Exception
  {
    TapeParametersList tpl = new TapeParametersList(7);
    TapeParameters root = tpl.add(0, 1000);
    // The root has no ancestor, and it is expected to report that it cannot change the low clip.
    assertFalse(root.canChangeLowClip());
    TapeParameters a = tpl.add(100, 500);
    a.setClip(80, 0);
    TapeParameters b = tpl.add(200, 400);
    // b marks its clip of 30 as the low clip, and c below it then reports the low clip as set and
    // cannot change it.
    b.setClip(30, true, 0);
    TapeParameters c = tpl.add(250, 300);
    assertTrue(c.getLowClip());
    assertFalse(c.canChangeLowClip());

    assertEquals(30, b.getClip(true, 0));
    // Asking b for the other clip skips b's low clip and returns a's 80. c, with no clip of its
    // own, gets the same 80.
    assertEquals(80, b.getClip(false, 0));
    assertEquals(80, c.getClip(false, 0));
  }
}
