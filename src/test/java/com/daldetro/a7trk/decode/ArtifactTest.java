/*
 * Checks that Artifact reads an artifacts list and picks the entry whose id names the list file
 * itself, keeping the name's letter case. It also checks that a list with entries but no match
 * throws "Artifact not found", while a file with no entries gives a null id and description.
 */
package com.daldetro.a7trk.decode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtifactTest
{
  @TempDir
  File dir;

  /**
   * Writes the given elements inside an artifacts root, UTF-8 encoded, to a temp file named name,
   * and returns its path.
   */
  private String list(String name, String artifacts) throws Exception
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), ("<artifacts>" + artifacts + "</artifacts>").getBytes("UTF-8"));
    return file.getPath();
  }

  @Test
  void findsTheArtifactNamedByTheFile() throws Exception
  {
    Artifact artifact = new Artifact(list("reel.xml",
        "<artifact id=\"box/other.xml\" description=\"no\"/>"
        + "<artifact id=\"box/reel.xml\" description=\"Reel 1\"/>"));
    assertEquals("box/reel.xml", artifact.getId());
    assertEquals("Reel 1", artifact.getDescription());
    assertEquals("box/Reel2.XML",
                 new Artifact(list("Reel2.XML", "<artifact id=\"box/Reel2.XML\"/>")).getId());

    Exception ex = assertThrows(Exception.class,
        () -> new Artifact(list("lost.xml", "<artifact id=\"box/reel.xml\"/>")));
    assertEquals("Artifact not found", ex.getMessage());

    // A root without artifact entries is not an error, unlike entries without a match.
    Artifact none = new Artifact(list("empty.xml", "<box/>"));
    assertNull(none.getId());
    assertNull(none.getDescription());
  }
}
