// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.parsing.interpreter.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A sample read from a CSV file: a header of parameter names, then one row per event. */
public class CSVSample extends Sample {

    public CSVSample(File csv) throws IOException {
        super(csv.getName());
        List<String[]> table = read(csv);
        String[] header = table.get(0);
        for (String name : header) {
            columns.put(name.trim(), new ArrayList<>());
        }
        for (int r = 1; r < table.size(); r++) {
            String[] row = table.get(r);
            for (int c = 0; c < header.length; c++) {
                columns.get(header[c].trim()).add(c < row.length ? row[c].trim() : "");
            }
        }
        rows = table.size() - 1;
    }

    static List<String[]> read(File csv) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(csv))) {
            List<String[]> table = reader.readAll();
            table.removeIf(row -> row.length == 1 && row[0].isEmpty());
            if (table.isEmpty()) {
                throw new IOException("No header in " + csv);
            }
            return table;
        }
    }

    /**
     * Adds the file's columns, row by row, to this sample; columns the sample already has are
     * kept as they are. False when the file cannot be read or its rows are not one per event.
     */
    public boolean mergeDataFile(FJFileRef file, boolean replaceExisting, boolean showProgress) {
        try {
            List<String[]> table = read(file.getLocalFile());
            if (table.size() - 1 != rows) {
                return false;
            }
            String[] header = table.get(0);
            for (int c = 0; c < header.length; c++) {
                String name = header[c].trim();
                if (columns.containsKey(name) && !replaceExisting) {
                    continue;
                }
                List<String> values = new ArrayList<>();
                for (int r = 1; r < table.size(); r++) {
                    values.add(c < table.get(r).length ? table.get(r)[c].trim() : "");
                }
                addDerivedParameter(name, values);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
