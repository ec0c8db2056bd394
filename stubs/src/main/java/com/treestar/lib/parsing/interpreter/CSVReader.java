// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.parsing.interpreter;

import java.io.Reader;

/** Reads comma-separated rows; readAll() gives every row as an array of fields. */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {
    public CSVReader(Reader reader) {
        super(reader);
    }
}
