/*
 * Keeps Record objects in insertion order in a growable list, read back by index.
 */
package com.daldetro.a7trk.decode;

import java.util.ArrayList;

public class RecordList {
        private ArrayList<Record> records = new ArrayList<Record>();
        public int getCount() { 
            return records.size(); 
        }
        public Record get( int index) { 
            return records.get( index); 
        }

        /**
         * Anything that is not a Record, null included, is refused with an Error rather than
         * stored.
         */
        public void add( Object newRecord) {
            if( newRecord instanceof Record)
                records.add( (Record)newRecord);
            else
                throw new Error( "Attempt to add something other than a Record to a RecordList");
        } // add

        public void clear() {
            records.clear();
        } // clear

    } // RecordList
