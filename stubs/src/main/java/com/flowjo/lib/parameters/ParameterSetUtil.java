// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.lib.parameters;

import com.treestar.lib.parsing.interpreter.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParameterSetUtil {
    /** Reads a set from a CSV file: a header, then one name a row in the first column; the set is named after the file. */
    public static Object importParameterSet(File file) throws IOException {
        List<String> names = new ArrayList<>();
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            List<String[]> rows = reader.readAll();
            for (int i = 1; i < rows.size(); i++) {
                if (rows.get(i).length > 0 && !rows.get(i)[0].isEmpty()) {
                    names.add(rows.get(i)[0]);
                }
            }
        }
        String setName = file.getName().replaceFirst("\\.csv$", "");
        return new ParameterSet(setName, names);
    }
}
