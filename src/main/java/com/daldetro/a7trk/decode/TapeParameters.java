package com.daldetro.a7trk.decode;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * TapeParameters defines processing parameters for a tape region
 */
public class TapeParameters {

    // the list that holds this region
    private TapeParametersList tpl;

    // link to parent element; the region's start and end below are inclusive, end >= start
    private TapeParameters parent = null;
    /**
     * Defaults below apply to a region with no parent; a child copies every value from its parent
     * in the constructor instead.
     */
    private double gain = 1200.0;
    private long start = 0;
    private long end = 0;

    // parameters that can be varied by channel
    private int nchannel = 0;               // number of channels (fixed)
    private int[] skew = null;              // channel skews in samples
    private int width = 9;                  // filter width
    private boolean lowClip = false;        // user set low clip level?
    private int[] clip = null;              // clipping level
    private int[] limit = null;             // baseline level

    // parameters that are general to all channels
    private int lowspace = 35;
    private int highspace = 150;
    private int crowd = 13;
    private int gather = 3;
    private int maxspace = 300;
    private int mingap = 6000;
    private int maxjunk = 5;

    // default clip
    private int getDefaultClip() {
        // Scales with the filter width, e.g. the default width 9 gives 9 * 2048 / 8 = 2304.
        return (width * 2048) / 8;
    }
    
    /**
     * Standard constructor
     * @param nchannel the number of channels
     * @param start the start of the region in interlaced samples
     * @param end the end of the region in interlaced samples
     * @param parent the parent TapeParameters, null if none
     * @param tpl the TapeParametersList containing this object
     */
    public TapeParameters(int nchannel, long start, long end, TapeParameters parent, TapeParametersList tpl) {
        
        // Start and end are stored unchecked here; only setStart and setEnd enforce start <= end
        // and containment in the parent.
        this.start = start;
        this.end = end;
        this.parent = parent;
        this.nchannel = nchannel;
        this.tpl = tpl;
        // All per-channel arrays have exactly nchannel entries, and the channel index in getClip
        // and setClip must lie in 0..nchannel-1.
        skew = new int[nchannel];
        clip = new int[nchannel];
        limit = new int[nchannel];
        
        for(int i = 0; i < nchannel; i++) {
            skew[i] = 0;
            // The default clip uses the width current at this point, so a child gets the root
            // default before its parent's values overwrite it below.
            clip[i] = getDefaultClip();
            limit[i] = clip[i];
        }
        
        // Copying rather than sharing the arrays lets a child change one channel without altering
        // the parent.
        if (parent != null) {
            this.gain = parent.gain;
            this.width = parent.width;
            this.lowClip = parent.lowClip;
            for(int i = 0; i < nchannel; i++) {
                this.clip[i] = parent.clip[i];
                this.skew[i] = parent.skew[i];
                this.limit[i] = parent.limit[i];
            }
            this.lowspace = parent.lowspace;
            this.highspace = parent.highspace;
            this.crowd = parent.crowd;
            this.gather = parent.gather;
            this.maxspace = parent.maxspace;
            this.mingap = parent.mingap;
            this.maxjunk = parent.maxjunk;
        }

    }
    
    /**
     * Get start of region
     *
     * @return start in interlace samples
     */
    public long getStart() {
        return start;
    }

    /**
     * Set start of region
     *
     * @param start in interlaced samples
     * @throws Exception if start is after the end or falls outside the parent
     */
    public void setStart(long start) throws Exception {
        // A region may not be moved outside its parent, but children are not checked, so shrinking
        // a parent can leave a child sticking out.
        if ((start > end) || (parent != null &&
                (start < parent.start || start > parent.end))) throw new Exception("Invalid start position");
        this.start = start;
        // Any boundary change makes the list's cached position lookups stale.
        tpl.invalidate();
    }

    /**
     * Get end of region
     *
     * @return end in interlaced samples
     */
    public long getEnd() {
        return end;
    }

    /**
     * Set end of region
     *
     * @param end in interlaced samples
     * @throws Exception if end is before the start or falls outside the parent
     */
    public void setEnd(long end) throws Exception {
        if ((end < start) || (parent != null &&
                (end < parent.start || end > parent.end))) throw new Exception("Invalid end position");
        this.end = end;
        tpl.invalidate();
    }
    
    /**
     * Get user low clip flag
     *
     * @return user low clip flag
     */
    public boolean getLowClip() {
        return lowClip;
    }

    /**
     * Set the user low clip flag. If there is no parent or the parent has
     * lowClip set then the flag is not changed.
     *
     * @param lowClip the flag value
     */
    public void setLowClip(boolean lowClip) {
        // A root region can never have the flag set this way; the three-argument setClip sets it
        // unconditionally.
        if (canChangeLowClip()) this.lowClip = lowClip;
    }

    /**
     * Returns true if lowClip can be changed
     *
     * @return true if parent exists and does not have lowClip set
     */
    public boolean canChangeLowClip() {
        // The flag is only meaningful when there is an ancestor whose clip can be inherited.
        if (parent == null) return false;
        return !parent.lowClip;
    }

    /**
     * Get parent TapeParameters
     *
     * @return the parent TapeParameters, null if none
     */
    public TapeParameters getParent() {
        return parent;
    }

    /**
     * Set the parent TapeParameters. Should only be used internally.
     * @param parent the parent TapeParameters
     */
    public void setParent(TapeParameters parent) {
        this.parent = parent;
    }

    /**
     * Get gain value
     * @return the gain
     */
    public double getGain() {
        return gain;
    }

    /**
     * Set gain value
     * @param gain the gain
     */
    public void setGain(double gain) {
        this.gain = gain;
    }

    /**
     * Get value of filter width
     * @return filter width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set the filter width (even will be made odd).
     * @param requested the filter width
     */
    public void setWidth(int requested) {
        // Adds 1 only when the request is even, e.g. 8 becomes 9 and 9 stays 9.
        width = requested + (requested + 1) % 2;
    }

    /**
     * Get low space value
     * @return low space value
     */
    public int getLowSpace() {
         return lowspace;
    }

    /**
     * Set low space value
     * @param lowspace low space value
     */
    public void setLowSpace(int lowspace) {
        this.lowspace = lowspace;
    }

    /**
     * Get high space value
     * @return high space value
     */
    public int getHighSpace() {
         return highspace;
    }

    /**
     * Set high space value
     * @param highspace high space value
     */
    public void setHighSpace(int highspace) {
        this.highspace = highspace;
    }

    /**
     * Get crowd value
     * @return crowd value
     */
    public int getCrowd() {
         return crowd;
    }

    /**
     * Set crowd value
     * @param crowd crowd value
     */
    public void setCrowd(int crowd) {
        this.crowd = crowd;
    }

    /**
     * Get gather value
     * @return gather value
     */
    public int getGather() {
         return gather;
    }

    /**
     * Set gather value
     * @param gather gather value
     */
    public void setGather(int gather) {
        this.gather = gather;
    }

    /**
     * Get maximum space value
     * @return maximum space value
     */
    public int getMaxSpace() {
         return maxspace;
    }

    /**
     * Set maximum space value
     * @param maxspace maximum space value
     */
    public void setMaxSpace(int maxspace) {
        this.maxspace = maxspace;
    }

    /**
     * Get minimum gap value
     * @return minimum gap value
     */
    public int getMinGap() {
         return mingap;
    }

    /**
     * Set minimum gap value
     * @param mingap minimum gap value
     */
    public void setMinGap(int mingap) {
        this.mingap = mingap;
    }

    /**
     * Get maximum junk value
     * @return maximum junk value
     */
    public int getMaxJunk() {
         return maxjunk;
    }

    /**
     * Set maximum junk value
     * @param maxjunk maximum junk value
     */
    public void setMaxJunk(int maxjunk) {
        this.maxjunk = maxjunk;
    }

    /**
     * Get channel skews array
     * @return the array of channel skews
     */
    public int[] getSkew() {
        // The live array is returned, so callers edit the channel skews in place.
        return skew;
    }

    /**
     * Get baseline levels array
     * @return the array of baseline levels
     */
    public int[] getBaseLimit() {
        // The live array is returned; edits change this region directly.
        return limit;
    }
    
    /**
     * Get channel clip level. If the user-defined low clip flag is set
     * and ownOnly is false, this goes up through the parents and returns
     * the clip value of the first one without the flag, or the default.
     * @param ownOnly if true then this object's own clip value is returned
     * @param channel the channel number
     * @return channel clip value
     */
    public int getClip(boolean ownOnly, int channel) {
        // With the flag set, the own clip is ignored and the nearest ancestor without the flag
        // supplies the value.
        if (lowClip && !ownOnly) {
            for (TapeParameters t = parent ; t != null; t = t.parent) {
                if (!t.lowClip) return t.clip[channel];
            }
            // Every ancestor had the flag set, so fall back to the width-based default of this
            // region.
            return getDefaultClip();
        } else {
            return clip[channel];
        }
    }

    /**
     * Set the channel low clip.
     * @param value clip value
     * @param channel channel number
     */
    public void setClip(int value, int channel) {
        clip[channel] = value;
    }

    /**
     * Set the channel low clip.
     * @param value clip value
     * @param lowClip the low clip flag
     * @param channel channel number
     */
    public void setClip(int value, boolean lowClip, int channel) {
        clip[channel] = value;
        this.lowClip = lowClip;
    }

    /**
     * Write the XML representation. Only parameters that are different
     * from the parent are written.
     * @param writer the output writer
     * @param indentLength number of spaces to indent
     * @throws IOException on write failure
     */
    public void write(BufferedWriter writer, int indentLength) throws IOException {
        
        // Indent is taken from a 20-space string, so indentLength must be 0..20.
        String indent = "                    ".substring(0,indentLength);
        String line = indent;

        // The opening tag sits alone on its own line; attributes follow on wrapped lines.
        writer.write(indent + "<tapeparameters start=\"" + start + "\" end=\"" +
                end + "\"");
        writer.newLine();

        if ((parent == null) || (parent.gain != gain)) {
            String str = " gain=\"" + gain + "\"";
            // Wrap before the attribute if the line would exceed 72 characters; the first
            // attribute may write a line holding only the indent.
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }
        
        // dSkew: differs from parent; sameSkew: all channels equal (write one value)
        boolean dSkew = true;
        boolean sameSkew = true;
        // A single value is written when every channel is equal, e.g. "0" rather than "0,0,0,0".
        for(int i = 1; i < nchannel; i++) if (skew[i] != skew[0]) sameSkew = false;
        if (parent != null) {
            dSkew = false;
            for(int i = 0; i < nchannel; i++) if (skew[i] != parent.skew[i]) { dSkew = true; break; }
        }
        if (dSkew) {
            String str = " skew=\"";
            for(int i = 0; i < nchannel; i++ ) {
                str += skew[i];
                if (sameSkew) break;
                if (i < nchannel - 1) str += ",";
            }
            str += "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.width != width)) {
            String str = " width=\"" + width + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }
        
        boolean dClip = true;
        boolean sameClip = true;
        for(int i = 1; i < nchannel; i++) if (clip[i] != clip[0]) sameClip = false;
        // A change in the flag alone forces clip to be written, so a reader sees the new flag even
        // when the values match the parent.
        if ((parent != null) && (parent.lowClip == lowClip)) {
            dClip = false;
            for(int i = 0; i < nchannel; i++) if (clip[i] != parent.clip[i]) { dClip = true; break; }
        }
        if (dClip) {
            String str = " lowclip=\"" + lowClip + "\" clip=\"";
            for(int i = 0; i < nchannel; i++ ) {
                str += clip[i];
                if (sameClip) break;
                if (i < nchannel - 1) str += ",";
            }
            str += "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }
        
        boolean dLimit = true;
        boolean sameLimit = true;
        for(int i = 1; i < nchannel; i++) if (limit[i] != limit[0]) sameLimit = false;
        if (parent != null) {
            dLimit = false;
            for(int i = 0; i < nchannel; i++) if (limit[i] != parent.limit[i]) { dLimit = true; break; }
        }
        if (dLimit) {
            String str = " baselimit=\"";
            for(int i = 0; i < nchannel; i++ ) {
                str += limit[i];
                if (sameLimit) break;
                if (i < nchannel - 1) str += ",";
            }
            str += "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }
        
        if ((parent == null) || (parent.crowd != crowd)) {
            String str = " crowd=\"" + crowd + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.lowspace != lowspace)) {
            String str = " lowspace=\"" + lowspace + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.highspace != highspace)) {
            String str = " highspace=\"" + highspace + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.gather != gather)) {
            String str = " gather=\"" + gather + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.maxspace != maxspace)) {
            String str = " maxspace=\"" + maxspace + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.mingap != mingap)) {
            String str = " mingap=\"" + mingap + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        if ((parent == null) || (parent.maxjunk != maxjunk)) {
            String str = " maxjunk=\"" + maxjunk + "\"";
            if (line.length() + str.length() > 72) {
                writer.write(line);
                writer.newLine();
                line = indent;
            }
            line += str;
        }

        // Whatever is left on the current line is closed with the empty-element end.
        writer.write(line + " />");
        writer.newLine();
    }
    
}
