/*
 * Converts between a DataFile and an XML description of it. Building from a DataFile only derives
 * the XML file name, and write() later emits the XML header and collection element and hands the
 * datafile element to DataFile.write. Building from a path runs load(). load() rebuilds the
 * DataFile from the single tape-form datafile element, then its tapeparameters regions, then its
 * records, and sets the artifact id, start and end last. parseList reads the channel count from
 * datafile, so it only works once load() has created it.
 */
package com.daldetro.a7trk.decode;

/**
 * Reads/writes an XML file describing a tape file and its contents.
 * Currently, only tape form is supported.
 * Recognized elements:
 * collection
 *   artifact
 *   datafile
 *     tapeparameters
 *     record.
 */
public class DataCollection
{
  /** DataFile that this collection is about. */
  private DataFile datafile;
  /** Name of the associated XML file. */
  private String filename;

  /**
   * Get the data file described by the collection.
   * @return DataFile
   */
  public DataFile getDataFile()
  {
    return datafile;
  }

  /**
   * Create a DataCollection with a new DataFile.
   * filename is set to match the datafile name, but with extension changed.
   * @param df DataFile description of tape.
   */
  public DataCollection(DataFile df)
  {
    datafile = df;

    String name = df.getFilename();
    // Only the last dot counts, and a dot at index 0 is ignored: "a.b.dat" becomes "a.b.xml",
    // while ".dat" becomes ".dat.xml".
    int x = name.lastIndexOf('.');
    if (x > 0)
      filename = name.substring(0, x) + ".xml";
    else
      filename = name + ".xml";
  }

  /**
   * Read DataCollection from an XML file.
   * @param xmlfile XML file.
   * @throws Exception Caller.
   */
  public DataCollection(String xmlfile)
      throws Exception
  {
    // load() reads this field, so it must be set before the call.
    filename = xmlfile;
    load();
  }

  /**
   * Write XML description to the XML file.
   * @see java.io.BufferedWriter
   * @throws java.io.IOException Error writing to xmlfile.
   */
  public void write()
      throws java.io.IOException
  {
    java.io.BufferedWriter writer = new java.io.BufferedWriter(
        new java.io.FileWriter(filename, java.nio.charset.StandardCharsets.UTF_8));

    writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
    writer.newLine();
    writer.write("<collection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    writer.newLine();
    writer.write("            xsi:schemaLocation=\"http://www.pcm.org/xml/collection.xsd collection.xsd\"");
    writer.newLine();
    writer.write(
        "            xmlns=\"http://www.pcm.org/xml/collection.xsd\">");

    // Collection members
    if (datafile.getArtifactId() != null)
    {
      writer.write("  <artifact id=\"" + datafile.getArtifactId() + "\"/>");
      writer.newLine();
    }
    // DataFile.write writes the datafile element with its parameter regions and records, indented
    // by two spaces.
    datafile.write(writer, 2);

    writer.write("</collection>");
    writer.newLine();

    writer.close();
  }

  /// LOAD

  /**
   * Parse a comma-separated per-channel list, or a single value
   * applied to all channels.
   */
  private void parseList(String s, int[] list)
  {
    int i = 0;
    // A comma at index 0 is not treated as a list, so the whole string goes to the scalar branch.
    int j = s.indexOf(',');
    if (j > 0) // List
    {
      // The loop fills exactly getChannels() entries and ignores any values beyond them. With 3
      // channels, "4,5,6" gives 4 from [0,1), then 5 from [2,3), then 6 from [4,5), where the last
      // end is the string length.
      for (int c = 0; ; )
      {
        list[c] = Integer.parseInt(s.substring(i, j));
        if (c == datafile.getChannels() - 1)
          break;

        i = j + 1;
        if (c < datafile.getChannels() - 2)
          j = s.indexOf(',', i);
        else
          j = s.length();
        c++;
      }
    } else // Scalar
    {
      // j is reused here to hold the parsed value that every channel gets.
      j = Integer.parseInt(s);
      for (int c = 0; c < datafile.getChannels(); c++)
      {
        list[c] = j;
      }
    }
  }

  /**
   * Reads XML description and fills DataFile.
   * @throws Exception Caller.
   */
  private void load()
      throws Exception
  {
    org.w3c.dom.Element docelement = org.obtarex.xml.XMLHandler.Factory.
        getInstance().parse(new java.io.File(filename), null).
        getDocumentElement();

    // Tape block
    org.w3c.dom.NodeList nodelist = docelement.getElementsByTagName("datafile");
    // Zero or several datafile elements are rejected the same way.
    if (nodelist.getLength() != 1)
      throw new Exception("Only support one file in datafile collection");
    org.w3c.dom.Element ndatafile = (org.w3c.dom.Element) nodelist.item(0);

    if (!"tape".equals(ndatafile.getAttribute("form")))
      throw new Exception("Data file must be tape form");
    // Start and end of -1 stop DataFile from adding its default full-range region, so the XML
    // regions are added to an empty list.
    datafile = new DataFile(
        ndatafile.getAttribute("filename"),
        Integer.parseInt(ndatafile.getAttribute("channels")),
        -1, -1);
    // A missing direction attribute reads as an empty string, so records default to forward
    // motion.
    boolean forward = !"reverse".equals(ndatafile.getAttribute("direction"));

    // Tape parameters
    boolean lowClip = false;
    // One scratch array is reused across regions, and parseList overwrites every channel each
    // time.
    int[] iclip = new int[datafile.getChannels()];
    nodelist = ndatafile.getElementsByTagName("tapeparameters");
    for (int ix = 0; ix < nodelist.getLength(); ix++)
    {
      org.w3c.dom.Element nrun = (org.w3c.dom.Element) nodelist.item(ix);
      TapeParameters tp = datafile.getTapeParameters().add(
          Long.parseLong(nrun.getAttribute("start")),
          Long.parseLong(nrun.getAttribute("end")));

      // DOM returns an empty string for a missing attribute, so the length test is what skips an
      // absent value.
      String sval = nrun.getAttribute("gain");
      if (sval != null && sval.length() > 0)
        tp.setGain(Double.parseDouble(sval));

      sval = nrun.getAttribute("skew");
      if (sval != null && sval.length() > 0)
        parseList(sval, tp.getSkew());

      sval = nrun.getAttribute("width");
      if (sval != null && sval.length() > 0)
        tp.setWidth(Integer.parseInt(sval));

      // lowclip is reset for each region and read before clip, because setClip needs the flag.
      lowClip = false;
      sval = nrun.getAttribute("lowclip");
      if (sval != null && sval.length() > 0)
        lowClip = Boolean.parseBoolean(sval);

      sval = nrun.getAttribute("clip");
      if (sval != null && sval.length() > 0)
      {
        parseList(sval, iclip);
        for (int c = 0; c < datafile.getChannels(); c++)
        {
          tp.setClip(iclip[c], lowClip, c);
        }
      }

      sval = nrun.getAttribute("baselimit");
      if (sval != null && sval.length() > 0)
        parseList(sval, tp.getBaseLimit());
      else if (lowClip && !tp.getParent().getLowClip())
      {
        // Default baseline limits.
        for (int c = 0; c < datafile.getChannels(); c++)
        {
          // The default baseline limit is 3/2 of the low clip, using integer division: a clip of
          // 25 gives 37.
          tp.getBaseLimit()[c]
              = 3 * tp.getClip(true, c) / 2;
        }
      }

      sval = nrun.getAttribute("crowd");
      if (sval != null && sval.length() > 0)
        tp.setCrowd(Integer.parseInt(sval));

      sval = nrun.getAttribute("lowspace");
      if (sval != null && sval.length() > 0)
        tp.setLowSpace(Integer.parseInt(sval));

      sval = nrun.getAttribute("highspace");
      if (sval != null && sval.length() > 0)
        tp.setHighSpace(Integer.parseInt(sval));

      sval = nrun.getAttribute("gather");
      if (sval != null && sval.length() > 0)
        tp.setGather(Integer.parseInt(sval));

      sval = nrun.getAttribute("maxspace");
      if (sval != null && sval.length() > 0)
        tp.setMaxSpace(Integer.parseInt(sval));

      sval = nrun.getAttribute("mingap");
      if (sval != null && sval.length() > 0)
        tp.setMinGap(Integer.parseInt(sval));

      sval = nrun.getAttribute("maxjunk");
      if (sval != null && sval.length() > 0)
        tp.setMaxJunk(Integer.parseInt(sval));
    }

    // Records
    nodelist = ndatafile.getElementsByTagName("record");
    for (int ix = 0; ix < nodelist.getLength(); ix++)
    {
      org.w3c.dom.Element nrecord = (org.w3c.dom.Element) nodelist.item(ix);

      long start = Long.parseLong(nrecord.getAttribute("start"));
      // Records are numbered from 1 in document order.
      Record record = new Record(ix + 1, start,
                                 Long.parseLong(nrecord.getAttribute("end")),
                                 forward);

      String sval = nrecord.getAttribute("errors");
      if (sval != null && sval.length() > 0)
        record.setErrors(Integer.parseInt(sval));

      if (datafile.getTapeParameters().getCount() > 0)
        datafile.getTapeParameters().getTapeParameters(start);
      datafile.getRecords().add(record);
    }

    // Datafile
    String sid = ndatafile.getAttribute("artifact");
    if (sid != null && sid.length() > 0)
      datafile.setArtifactId(sid);

    // Start and end are set last. If the XML had no tapeparameters, setEnd's init_tpl adds one
    // region spanning start..end, because both values are then non-negative. A missing start or
    // end attribute makes parseLong throw.
    datafile.setStart(Long.parseLong(ndatafile.getAttribute("start")));
    datafile.setEnd(Long.parseLong(ndatafile.getAttribute("end")));
  }
}
