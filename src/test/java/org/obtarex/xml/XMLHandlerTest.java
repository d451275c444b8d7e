/*
 * Tests XMLHandler from its factory in two ways. Parsing from a string, file or stream and writing
 * to a file, byte stream or writer must round-trip to the same text that toString gives. The
 * element helpers must walk children by namespace and name. The shared Xml sample mixes text with
 * a nested element and puts a prefixed element between plain ones.
 */
package org.obtarex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLHandlerTest
{
  /**
   * JUnit supplies a fresh temporary directory for the written file.
   */
  @TempDir
  File dir;

  private static final String Xml =
      "<r xmlns:p=\"urn:p\"><a>one<b>x</b>two</a><p:a>p</p:a><c/><a>three</a></r>";

  @Test
  void parsesAndWritesEachKindOfSourceAndTarget() throws Exception
  {
    XMLHandler handler = XMLHandler.Factory.getInstance();
    Document doc = handler.parse(Xml, null);

    File file = new File(dir, "r.xml");
    // Each step parses what the previous one wrote, chaining file, byte array and writer, so a
    // loss at any stage shows in the final text.
    handler.write(file, doc, null);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    handler.write(bytes, handler.parse(file, null), null);
    StringWriter chars = new StringWriter();
    handler.write(chars, handler.parse(new ByteArrayInputStream(bytes.toByteArray()), null), null);

    assertEquals(handler.toString(doc, null), chars.toString());
    assertTrue(chars.toString().contains("<a>one<b>x</b>two</a>"), chars.toString());
    // An Integer is not a supported source, and "<r>" lacks its end tag, so both calls are
    // expected to throw an unchecked exception.
    assertThrows(RuntimeException.class, () -> handler.parse(Integer.valueOf(1), null));
    assertThrows(RuntimeException.class, () -> handler.parse("<r>", null));
  }

  @Test
  void createsDocumentsAndWalksElements() throws Exception
  {
    XMLHandler handler = XMLHandler.Factory.getInstance();
    Element plain = handler.createDocument(null, "top").getDocumentElement();
    assertEquals("top", plain.getTagName());
    // A null namespace gives a root with no namespace URI, while urn:x is set on the second root.
    assertNull(plain.getNamespaceURI());
    Element named = handler.createDocument("urn:x", "top").getDocumentElement();
    assertEquals("urn:x", named.getNamespaceURI());

    Element root = handler.parse(Xml, null).getDocumentElement();
    Element first = handler.firstElementChild(root, null, "a");
    // Only the direct text of the first a counts: "one" and "two" are joined, and the "x" inside b
    // is left out.
    assertEquals("onetwo", handler.elementContent(first));
    // The search from first skips p:a and c and reaches the last a, whose content is "three".
    // After that nothing matches, so null comes back.
    Element next = handler.nextElementChild(first, null, "a");
    assertEquals("three", handler.elementContent(next));
    assertNull(handler.nextElementChild(next, null, "a"));
    // Matching by urn:p and the prefixed name finds the same node that DOM returns for the tag
    // p:a, and an unused namespace finds nothing.
    assertSame(root.getElementsByTagName("p:a").item(0),
               handler.firstElementChild(root, "urn:p", "p:a"));
    assertNull(handler.firstElementChild(root, "urn:q", "a"));
  }
}
