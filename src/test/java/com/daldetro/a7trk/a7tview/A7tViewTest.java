/*
 * Drives the A7tView frame end to end, as a user would, on captures generated into a temporary
 * folder. Each test opens a capture through main, picks up the resulting frame, then presses
 * buttons, sets spinners and clicks the screen component. Every read or change of Swing state goes
 * through edt, which runs on the event thread with invokeAndWait. For work that finishes later,
 * such as progress windows, modal dialogs and redraws, waitFor polls a condition. Components are
 * found by walking the container tree, so index-based lookups depend on the frame's layout order,
 * and paint renders the screen offscreen so traces can be checked by counting pixels of one
 * colour.
 */
package com.daldetro.a7trk.a7tview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldetro.a7trk.decode.Captures;
import com.daldetro.a7trk.decode.MultiSource;
import com.daldetro.a7trk.decode.TapeDecoder;
import com.daldetro.a7trk.decode.TapeParametersList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class A7tViewTest
{
  /**
   * A fresh folder for each test: captures are written here, and the tests look for the .bcd and
   * .xml outputs beside them.
   */
  @TempDir
  File dir;

  /**
   * Set by open; opensACaptureOrShowsWhyNot calls open a second time after closeWindows, and this
   * field then points at the new frame.
   */
  private A7tView view;

  /** A position inside the first record of the captures, where the traces show. */
  private static final int InRecord = 3200;

  /**
   * Disposes every window on the event thread, including progress windows and dialogs left open.
   * After that a frame from an earlier open is no longer displayable, so open cannot pick it up
   * again.
   */
  @AfterEach
  void closeWindows() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  // ---- driving the viewer as a user does

  private void open(File file) throws Exception
  {
    // The loop keeps the last displayable A7tView it meets, which skips frames already disposed in
    // the same test.
    A7tView.main(new String[] {file.getPath()});
    for (Frame f : Frame.getFrames())
    {
      if (f instanceof A7tView && f.isDisplayable())
        view = (A7tView) f;
    }
  }

  private File tape(String name, boolean drop) throws Exception
  {
    // A plain forward .dat capture with no channel delays; with drop, one pulse of channel 2 in
    // the second record is left out, which makes that record decode with errors.
    return Captures.dat(dir, name, null, drop, false);
  }

  private static <T> T edt(Callable<T> call) throws Exception
  {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> thrown = new AtomicReference<>();
    // Exceptions are caught inside the runnable and rethrown on the test thread, so callers see
    // the original type; configuresScalesAndRegions depends on this to catch a
    // NumberFormatException. Errors such as failed assertions are not caught here and reach the
    // caller wrapped by invokeAndWait.
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        result.set(call.call());
      }
      catch (Exception ex)
      {
        thrown.set(ex);
      }
    });
    if (thrown.get() != null)
      throw thrown.get();
    return result.get();
  }

  private static void waitFor(String what, Callable<Boolean> done) throws Exception
  {
    // Each check runs on the event thread, and the 50 ms sleeps run on the test thread so queued
    // events can proceed. A condition already true on the first check returns at once; otherwise
    // the test fails after about 60 s.
    for (long end = System.currentTimeMillis() + 60000; !edt(done); Thread.sleep(50))
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
    }
  }

  /**
   * Depth-first and pre-order: a match is added before anything inside it, so list indexes follow
   * the component tree and label(i) and spinner(i) rely on that order.
   */
  private static <T extends Component> List<T> all(Container c, Class<T> type, Predicate<T> p)
  {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child) && p.test(type.cast(child)))
        found.add(type.cast(child));
      if (child instanceof Container)
        found.addAll(all((Container) child, type, p));
    }
    return found;
  }

  private static AbstractButton button(Container c, String text)
  {
    // Takes the first button whose text matches exactly, so "1" does not match "10". If no button
    // matches, get(0) throws IndexOutOfBoundsException.
    return all(c, AbstractButton.class, b -> text.equals(b.getText())).get(0);
  }

  private void click(String text) throws Exception
  {
    edt(() -> {
      button(view, text).doClick();
      return null;
    });
  }

  /** The zoom label, the range label and the info label, in the frame's order. */
  private String label(int i) throws Exception
  {
    return edt(() -> all(view, JLabel.class, l -> true).get(i).getText());
  }

  private JSpinner spinner(int i)
  {
    // Not wrapped in edt itself, so callers must already be on the event thread. Index 0 is the
    // position spinner and index 1 the record spinner, as the tests use them.
    return all(view, JSpinner.class, s -> true).get(i);
  }

  private void setSpinner(int i, Number value) throws Exception
  {
    edt(() -> {
      spinner(i).setValue(value);
      return null;
    });
  }

  private long position() throws Exception
  {
    return edt(() -> view.getPosition());
  }

  private MultiSource source()
  {
    return view.getMultiSource();
  }

  /** Waits for a showing window that passes p. */
  private static Window window(String what, Predicate<Window> p) throws Exception
  {
    // Every showing window is checked on each poll, and the last match in getWindows order is the
    // one kept.
    AtomicReference<Window> found = new AtomicReference<>();
    waitFor(what, () -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && p.test(w))
          found.set(w);
      return found.get() != null;
    });
    return found.get();
  }

  private static Window titled(String title) throws Exception
  {
    // A Dialog or a Frame may match, so callers need not know which kind of top-level window
    // carries the title.
    return window(title, w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle())
                              || w instanceof Frame && title.equals(((Frame) w).getTitle()));
  }

  /** Presses a button of the viewer, then waits for its progress window to end with last. */
  private ProgressView runTask(String text, String last) throws Exception
  {
    // click returns once the button's action has run. Completion is then recognised by the
    // progress window offering the button named last, such as "Close" or "Plot".
    click(text);
    return (ProgressView) window(text, w -> w instanceof ProgressView
        && !all(w, AbstractButton.class, b -> last.equals(b.getText())).isEmpty());
  }

  /** Presses a button whose window is modal, and waits for that window. */
  private Window openModal(Container c, String button, String title) throws Exception
  {
    // invokeLater, not edt: a click that opens a modal window blocks inside the event thread until
    // the window closes, so invokeAndWait would never return. titled then polls for the window
    // from the test thread.
    SwingUtilities.invokeLater(() -> button(c, button).doClick());
    return titled(title);
  }

  /** Presses a button of a dialog, and waits for the dialog to close. */
  private static void close(Window dialog, String text) throws Exception
  {
    edt(() -> {
      button(dialog, text).doClick();
      return null;
    });
    // The dialog may still be showing right after the click, so this waits until it is hidden.
    waitFor(text, () -> !dialog.isShowing());
  }

  /** Clicks the view at x, y. */
  private void clickScreen(int x, int y) throws Exception
  {
    edt(() -> {
      ViewScreen screen = all(view, ViewScreen.class, s -> true).get(0);
      // A single MOUSE_CLICKED event with no button flags, dispatched straight to the screen. Its
      // handler therefore runs before edt returns.
      screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
      return null;
    });
  }

  /** Paints the view as the screen does. */
  private BufferedImage paint() throws Exception
  {
    return edt(() -> {
      ViewScreen screen = all(view, ViewScreen.class, s -> true).get(0);
      BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(),
                                              BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      // Renders into an offscreen image the size of the screen component, using the same paint the
      // screen uses.
      screen.paint(g);
      g.dispose();
      // Any painting helper that fails this check fails the calling test, so every pixel count
      // also checks that getLasterr stayed null.
      assertNull(screen.getLasterr());
      return image;
    });
  }

  /** Paints the view and counts its pixels of one colour. */
  private int pixels(Color color) throws Exception
  {
    // The image is made on the event thread and its pixels are read there too. Opaque colours have
    // alpha 0xff both in TYPE_INT_RGB getRGB and in Color.getRGB, so the exact int comparison
    // works.
    BufferedImage image = paint();
    return edt(() -> {
      int n = 0;
      for (int x = 0; x < image.getWidth(); x++)
        for (int y = 0; y < image.getHeight(); y++)
          if (image.getRGB(x, y) == color.getRGB())
            n++;
      return n;
    });
  }

  // ---- one test a job

  @Test
  void opensACaptureOrShowsWhyNot() throws Exception
  {
    File file = tape("tape", false);
    open(file);
    assertEquals("A7tView - " + file.getPath(), edt(() -> view.getTitle()));
    // Positions count half file records. A .dat file holds 16 bytes per file record (seven channel
    // words and a flag word), so a file of 16·N bytes shows the range "0 - 2N".
    assertEquals("0 - " + 2 * file.length() / 16, label(1));
    setSpinner(0, InRecord);
    assertTrue(pixels(Color.magenta) > 0);
    // Closes the first frame in the middle of the test so the next open picks up only the new
    // frame.
    closeWindows();

    // A missing file still opens a frame; label 2, the info label, then carries the exception
    // text.
    open(new File(dir, "missing.dat"));
    assertTrue(label(2).startsWith("java.io.FileNotFoundException"), label(2));
    // With nothing open, a click on the slider strip does nothing.
    clickScreen(100, edt(() -> all(view, ViewScreen.class, s -> true).get(0).getHeight()) - 8);
  }

  @Test
  void browsesTheWaveform() throws Exception
  {
    open(tape("tape", false));
    // Zoom starts at 1 and each "-" doubles it: 1→2→4. "+" halves it back to 2, and "1" resets it.
    setSpinner(0, 5000);
    assertEquals(5000, position());
    click("-");
    click("-");
    assertEquals("4", label(0));
    click("+");
    assertEquals("2", label(0));
    click("1");
    assertEquals("1", label(0));

    ViewScreen screen = all(view, ViewScreen.class, s -> true).get(0);
    // The drawing area is the width less 10 pixels on each side.
    int width = screen.getWidth() - 20, height = screen.getHeight();
    // At zoom 1, a click 100 pixels right of centre moves the position from 5000 to 5050, so each
    // position takes two pixels.
    clickScreen(10 + width / 2 + 100, 100);
    assertEquals(5050, position());
    // A click on the slider strip, 8 pixels above the bottom, maps x to a share of the length. For
    // example, with width 780 a click at 10 + 195 gives length·195/780. width/4 is rounded down
    // first, as the view does.
    clickScreen(10 + width / 4, height - 8);
    assertEquals(source().getLength() * (width / 4) / width, position());

    assertTrue(pixels(Color.magenta) > 0);
    click("Raw");
    // Before "Raw" is pressed the magenta traces are drawn; afterwards none are.
    assertEquals(0, pixels(Color.magenta));
  }

  @Test
  void calibratesAndPlotsTheSkew() throws Exception
  {
    // Expected skew is 8 - delay[c], so the most delayed channel gets 0. Channel 2, with delay 8,
    // gives 0; channel 0 gives 8.
    int[] delay = {0, 3, 8, 1, 5, 2, 6};
    open(Captures.dat(dir, "skew", delay, false, false));
    // Waits for the progress window to offer "Plot"; pressing it opens a PlotView titled "Skew".
    ProgressView progress = runTask("Cal", "Plot");
    for (int c = 0; c < 7; c++)
      assertEquals(8 - delay[c], ((TapeDecoder) source()).getTapeParameters().getSkew()[c]);
    edt(() -> {
      button(progress, "Plot").doClick();
      return null;
    });
    assertInstanceOf(PlotView.class, titled("Skew"));
  }

  @Test
  void marksTheRecords() throws Exception
  {
    open(tape("tape", false));
    assertFalse(edt(() -> spinner(1).isEnabled()));
    runTask("Mark", "Close");
    // Pressing "1" redraws the view, which brings the info label up to date with the marked
    // records.
    click("1");
    assertTrue(label(2).endsWith(", 0 err, 0 Err 3 Rec"), label(2));
    // The record's rows show on the status bar, up to its right end: the view is moved on, one
    // row at most, until its last samples are in a row.
    ViewScreen screen = all(view, ViewScreen.class, s -> true).get(0);
    // w is the drawing width without both side borders. At two pixels per position it spans w/2
    // positions.
    int w = screen.getWidth() - 2 * screen.SideBorder;
    setSpinner(0, InRecord);
    for (int step = 0; step < 40 && !edt(() -> {
      // last estimates the rightmost position drawn, counting w/2 positions from the view's left
      // edge. The check then asks whether that position and the one two steps earlier have the
      // same non-zero activity status.
      long last = view.getPosition() - view.getZoomWidth() / 2 + w / 2 - 1;
      source().setPosition(last - 2);
      int status = source().getActivityStatusHere();
      source().advance();
      source().advance();
      return status != 0 && source().getActivityStatusHere() == status;
    }); step++)
      setSpinner(0, position() + 1);
    assertTrue(pixels(Color.green.darker()) > 0);
    // Just inside the right end of the drawing, with w/2·2 rounding w down to even, and halfway up
    // the status bar just above the slider.
    int x = screen.SideBorder + w / 2 * 2 - 4;
    int y = screen.getHeight() - screen.SliderHeight - screen.StatusHeight / 2;
    assertTrue(paint().getRGB(x, y) != Color.white.getRGB());
    assertTrue(edt(() -> spinner(1).isEnabled()));
  }

  @Test
  void evaluatesAndCountsTheErrors() throws Exception
  {
    open(tape("drop", true));
    runTask("Evaluate", "Close");
    int sum = 0;
    // Records are numbered from 1, so this sums the errors of all three records.
    for (int n = 1; n <= 3; n++)
      sum += source().getRecord(n).getErrors();
    assertTrue(sum > 0);
    String expected = ", " + sum + " Err 3 Rec";
    // Each poll presses "1" to force a redraw, until exactly one label ends with the same total.
    waitFor("the error total", () -> {
      button(view, "1").doClick();
      return all(view, JLabel.class, l -> l.getText().endsWith(expected)).size() == 1;
    });
    assertTrue(edt(() -> button(view, "Next Err").isEnabled()));
  }

  @Test
  void writesTheDecodedBytesAndTheDescription() throws Exception
  {
    open(tape("tape", false));
    runTask("Write", "Close");
    // The written bytes must equal Captures.bcd: the rows of each record, with bit 7 set on each
    // record's first row.
    assertArrayEquals(Captures.bcd(), Files.readAllBytes(new File(dir, "tape.bcd").toPath()));
    assertTrue(new File(dir, "tape.xml").isFile());
  }

  @Test
  void writesTheDescriptionOnly() throws Exception
  {
    open(tape("tape", false));
    runTask("Mark", "Close");
    click("WX");
    String xml = new String(Files.readAllBytes(new File(dir, "tape.xml").toPath()), "UTF-8");
    // Split on "<record " gives one piece more than there are record elements, so 4 pieces means 3
    // records.
    assertEquals(4, xml.split("<record ").length, xml);
    assertFalse(new File(dir, "tape.bcd").exists());
  }

  @Test
  void navigatesTheRecords() throws Exception
  {
    open(tape("drop", true));
    runTask("Evaluate", "Close");
    // Choosing record 2 in the record spinner moves the view to that record's start.
    setSpinner(1, 2);
    assertEquals(source().getRecord(2).getStart(), position());
    click("End");
    assertEquals(source().getRecord(2).getEnd(), position());
    click("Begin");
    assertEquals(source().getRecord(2).getStart(), position());

    setSpinner(1, 1);
    // "Next Err" may become enabled only after a redraw, so each poll presses "1" first.
    waitFor("Next Err", () -> {
      button(view, "1").doClick();
      return button(view, "Next Err").isEnabled();
    });
    click("Next Err");
    long pos = position();
    // The dropped pulse lies in record 2, so the next error must fall strictly inside it.
    assertTrue(pos > source().getRecord(2).getStart() && pos < source().getRecord(2).getEnd());
    int status = edt(() -> {
      // Moves the source's own position on the event thread, so the status is read exactly where
      // the view stopped.
      source().setPosition(pos);
      return source().getActivityStatusHere();
    });
    assertTrue(status != 0 && (status & 1) == 0, "status " + status);
  }

  @Test
  void setsTheDecodeRange() throws Exception
  {
    open(tape("tape", false));
    setSpinner(0, 1000);
    // S and E take the current position as the decode range's start and end, shown in label 1.
    click("S");
    setSpinner(0, 15000);
    click("E");
    assertEquals("1000 - 15000", label(1));
  }

  @Test
  void configuresScalesAndRegions() throws Exception
  {
    open(tape("tape", false));
    setSpinner(0, 5000);
    // The list is read once here and checked after each dialog action, so the dialog must change
    // this same list rather than a copy.
    TapeParametersList regions = source().getDataFile().getTapeParameters();

    // Fields are found by component name, because the dialog's layout order is not used here.
    Window conf = openModal(view, "Conf", "ConfigDialog");
    edt(() -> {
      all(conf, JTextField.class, f -> "rawDataScaleTextbox".equals(f.getName())).get(0).setText("10");
      all(conf, JTextField.class, f -> "processedScaleTextbox".equals(f.getName())).get(0).setText("10");
      all(conf, JTextField.class, f -> "crowdTextbox".equals(f.getName())).get(0).setText("11");
      // Only a redraw after the dialog closes puts the zoom back into the zoom label.
      all(view, JLabel.class, l -> true).get(0).setText("stale");
      button(conf, "Update").doClick();
      return null;
    });
    waitFor("redraw", () -> !conf.isShowing()
                            && "1".equals(all(view, JLabel.class, l -> true).get(0).getText()));
    assertEquals(10, view.getRawZoom());
    // Scales smaller than half a channel still draw, clip lines included.
    assertTrue(pixels(Color.magenta) > 0);
    assertEquals(11, regions.get(0).getCrowd());

    // "Start New" adds a second region starting at the current position, 5000.
    close(openModal(view, "Conf", "ConfigDialog"), "Start New");
    assertEquals(2, regions.getCount());
    assertEquals(5000, regions.get(1).getStart());

    close(openModal(view, "Conf", "ConfigDialog"), "Delete");
    assertEquals(1, regions.getCount());

    Window empty = openModal(view, "Conf", "ConfigDialog");
    Exception refused = null;
    try
    {
      // An empty gain makes Update throw NumberFormatException out of doClick. The dialog stays
      // open and the region keeps gain 1200.0; the open dialog is disposed after the test.
      edt(() -> {
        all(empty, JTextField.class, f -> "gainTextbox".equals(f.getName())).get(0).setText("");
        button(empty, "Update").doClick();
        return null;
      });
    }
    catch (NumberFormatException ex)
    {
      refused = ex;
    }
    assertNotNull(refused);
    assertTrue(edt(() -> empty.isShowing()));
    assertEquals(1200.0, regions.get(0).getGain());
  }

  @Test
  void colourChoiceReachesTheView() throws Exception
  {
    open(tape("tape", false));
    // Checked absent first, so any later pixel of this colour comes from the choice.
    Color chosen = new Color(0x12, 0x34, 0x56);
    setSpinner(0, InRecord);
    assertEquals(0, pixels(chosen));
    // "Color" is pressed through edt, so its "Choose Colors" window does not block; its "Raw"
    // button opens the modal chooser titled "Raw".
    click("Color");
    Window chooser = openModal(titled("Choose Colors"), "Raw", "Raw");
    edt(() -> {
      all(chooser, JColorChooser.class, c -> true).get(0).setColor(chosen);
      return null;
    });
    close(chooser, "OK");
    assertTrue(pixels(chosen) > 0);
    // The raw traces now use the chosen colour, so no magenta is left.
    assertEquals(0, pixels(Color.magenta));
    // Cancelling a chooser keeps the colour.
    close(openModal(titled("Choose Colors"), "Raw", "Raw"), "Cancel");
    assertTrue(pixels(chosen) > 0);
  }
}
