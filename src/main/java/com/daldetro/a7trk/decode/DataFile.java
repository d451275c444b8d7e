package com.daldetro.a7trk.decode;

/**
 * Metadata describing a tape decoded from an artifact/source.
 */
public class DataFile
{
  /** Local id of artifact/source that contains tape. */
  private String artifactid = null;
  /** Tape filename. */
  private String filename;
  /** Number of channels written on tape. */
  private int nchannel;
  /** Starting position decoded. */
  private long start;
  /** Ending position decoded. */
  private long end;
  /** List of tape records. */
  private RecordList records;
  /** List of tape parameter regions. */
  private TapeParametersList tpl;

  /**
   * Get local artifact id.
   * @return String
   */
  public String getArtifactId()
  {
    return artifactid;
  }

  /**
   * Set local artifact id.
   * @param artifactid String
   */
  public void setArtifactId(String artifactid)
  {
    this.artifactid = artifactid;
  }

  /**
   * Filename of tape.
   * @return String
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * Set filename of tape.
   * @param filename String
   */
  public void setFilename(String filename)
  {
    this.filename = filename;
  }

  /**
   * Number of channels in the tape file.
   * @return int
   */
  public int getChannels()
  {
    return nchannel;
  }

  /**
   * Set number of channels in the tape file.
   * @param nchannel int
   */
  public void setChannels(int nchannel)
  {
    this.nchannel = nchannel;
  }

  /**
   * Get starting position of tape to decode.
   * @return long
   */
  public long getStart()
  {
    return start;
  }

  /**
   * Set starting position of tape to decode.
   * The tape parameter list is updated.
   * @param start long
   * @throws Exception Caller.
   */
  public void setStart(long start)
      throws Exception
  {
    this.start = start;
    init_tpl();
  }

  /**
   * Get ending position of tape to decode.
   * @return long
   */
  public long getEnd()
  {
    return end;
  }

  /**
   * Set ending position of tape to decode.
   * The tape parameter list is updated.
   * @param end long
   * @throws Exception Caller.
   */
  public void setEnd(long end)
      throws Exception
  {
    this.end = end;
    init_tpl();
  }

  /**
   * Get tape record list.
   * @return RecordList
   */
  public RecordList getRecords()
  {
    return records;
  }

  /**
   * Get tape parameter region list.
   * @return TapeParametersList
   */
  public TapeParametersList getTapeParameters()
  {
    return tpl;
  }

  /**
   * Constructor.
   * @param filename String
   * @param nchannel int
   * @param start int
   * @param end int
   * @throws Exception Caller.
   */
  public DataFile(String filename, int nchannel, int start, int end)
      throws Exception
  {
    this.filename = filename;
    this.nchannel = nchannel;

    this.start = start;
    this.end = end;
    records = new RecordList();
    tpl = new TapeParametersList(nchannel);
    init_tpl();
  }

  /**
   * Write XML elements to buffered file stream indented nindent spaces.
   * @param writer BufferedWriter
   * @param nindent int
   * @throws java.io.IOException Error writing to xmlfile.
   */
  public void write(java.io.BufferedWriter writer, int nindent)
      throws java.io.IOException
  {
    /// Tape motion direction
    int idirection = 0;
    // Bit 0x01 marks any forward record and bit 0x02 any reverse record; a mix gives 3 and writes
    // no direction attribute.
    for (int ix = 0; ix < records.getCount(); ix++)
    {
      if (records.get(ix).getMotionForward())
        idirection |= 0x01;
      else
        idirection |= 0x02;
    }
    String sdirection = "";
    if (idirection == 1)
      sdirection = " direction=\"forward\"";
    if (idirection == 2)
      sdirection = " direction=\"reverse\"";

    // nindent must be 0 to 20, or substring throws.
    String sind = "                    ".substring(0, nindent);

    /// Datafile
    if (artifactid != null)
    {
      writer.write("<datafile artifact=\"" + artifactid + "\"");
      writer.newLine();
    } else
    {
      writer.write("<datafile");
      writer.newLine();
    }
    writer.write(sind + " filename=\"" + filename + "\"" +
                 " form=\"tape\"" +
                 " channels=\"" + nchannel + "\"" +
                 sdirection +
                 " start=\"" + start + "\"" +
                 " end=\"" + end + "\">");
    writer.newLine();

    /// Tape recording parameters and records

    // Get next parameter change or record start location

    int tpline = tpl.getCount();
    int rplen = records.getCount();
    // Keys are taken from the lowest on, not from start, so the outermost region is written even
    // when the start has been moved past its start.
    long entry_start = Long.MIN_VALUE;
    long entry_end = start;
    long next_start = entry_end;
    long next_end = entry_start;
    Object next_item;

    // Counts stop the loop once every region and record is written; the break below also ends it
    // when nothing is left after the last key.
    while (tpline > 0 || rplen > 0)
    {
      next_item = null;
      next_start = end;
      next_end = end;

      for (int ix = 0; ix < tpl.getCount(); ix++)
      {
        TapeParameters tp = tpl.get(ix);
        // A parameter region is chosen over a record with the same key, because records replace it
        // only with a strictly smaller key.
        if (tp.getStart() >= entry_start)
        {
          if (tp.getStart() <= next_start)
          {
            if (tp.getStart() > entry_start || tp.getEnd() > entry_end)
            {
              if (tp.getStart() < next_start || tp.getEnd() < next_end)
              {
                next_start = tp.getStart();
                next_end = tp.getEnd();
                next_item = tp;
              }
            }
          }
        }
      }

      for (int ix = 0; ix < records.getCount(); ix++)
      {
        Record rp = records.get(ix);
        if (rp.getStart() >= entry_start)
        {
          if (rp.getStart() <= next_start)
          {
            if (rp.getStart() > entry_start || rp.getEnd() > entry_end)
            {
              if (rp.getStart() < next_start || rp.getEnd() < next_end)
              {
                next_start = rp.getStart();
                next_end = rp.getEnd();
                next_item = rp;
              }
            }
          }
        }
      }

      if (next_item == null)
        break;

      if (next_item instanceof TapeParameters)
      {
        ( (TapeParameters) next_item).write(writer, nindent + 2);
        tpline--;
        entry_start = next_start;
        entry_end = next_end;
        // A record with the same key as the region just written would never be picked later, so it
        // is written right after the region.
        for (int ix = 0; ix < records.getCount(); ix++)
        {
          Record rp = records.get(ix);
          if (rp.getStart() == entry_start && rp.getEnd() == entry_end)
          {
            next_item = rp;
            break;
          }
        }
      }
      if (next_item instanceof Record)
      {
        ( (Record) next_item).write(writer, nindent + 2);
        rplen--;
        entry_start = next_start;
        entry_end = next_end;
      }
    }

    writer.write(sind + "</datafile>");
    writer.newLine();
  }

  private void init_tpl()
      throws Exception
  {
    // A default region covering start to end is added only when the list is empty and both ends
    // are known (not negative).
    if (tpl.getCount() == 0 && start >= 0 && end >= 0)
    {
      tpl.add(start, end);
    }
  }
}
