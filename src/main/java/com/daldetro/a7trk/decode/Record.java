/*
 * Holds one record's sample span, its number and direction, and counters for count, errors and
 * fixups that callers set after construction; write turns it into a single self-closing record
 * element line.
 */
package com.daldetro.a7trk.decode;

import java.io.BufferedWriter;
import java.io.IOException;

public class Record {
        private int number;
        private long start;
        private long end;
        private int count = 0;
        private int errors = 0;
        private int fixups = 0;
        private boolean motionForward = true;

        public Record( int number, long start, long end, boolean motionForward) {
            this.number = number;
            this.start = start;
            this.end = end;
            this.motionForward = motionForward;
        } // constructor


        public int getNumber() { return number; }
        public long getStart() { return start; }
        public long getEnd() { return end; }
        public int getCount() { return count; }
        public void setCount( int count) { this.count = count; }
        public int getErrors() { return errors; }
        public void setErrors( int errors) { this.errors = errors; }
        public int getFixups() { return fixups; }
        public void setFixups( int fixups) { this.fixups = fixups; }
        public boolean getMotionForward() { return motionForward; }
        public void setMotionForward( boolean motionForward) { this.motionForward = motionForward; }
        public void write( BufferedWriter out, int indentLevel) throws IOException {
            String extra = "";
            // Errors and fixups appear as attributes only when above zero, so a record with
            // errors=2 and fixups=0 writes just errors="2".
            if( errors > 0)
                extra = " errors=\"" + errors + "\"";
            if( fixups > 0)
                extra += " fixups=\"" + fixups + "\"";
            // The indent is cut from a twenty-space string, so indentLevel must lie between 0 and
            // 20 or substring throws; 4 gives four spaces.
            String indent = "                    ".substring( 0, indentLevel);
            // Only start, end and the nonzero counters are written; number, count and motion
            // direction are left out.
            out.write( indent + "<record start=\"" + start + "\" end=\"" + end + "\"" + extra + " />");
            out.newLine();
        } // write

    } // record
