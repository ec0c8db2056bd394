// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.nodes.PopNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A data file in the workspace: named columns (parameters) of one value a row (event). */
public class Sample implements ParameterSetMgrInterface {
    protected final String fileName;
    protected final Map<String, List<String>> columns = new LinkedHashMap<>();
    protected int rows;
    private final List<String> analyticParameters = new ArrayList<>();
    private Workspace workspace;
    private final PopNode sampleNode;

    public Sample(String fileName) {
        this.fileName = fileName;
        this.sampleNode = new PopNode(fileName, this);
    }

    public String getShortFilename() {
        return fileName;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    /** The root population: every event of the sample. */
    public PopNode getSampleNode() {
        return sampleNode;
    }

    public int getNumRows() {
        return rows;
    }

    public ParameterList getAllParameters() {
        ParameterList list = new ParameterList();
        columns.keySet().forEach(n -> list.add(new GParameter(n)));
        return list;
    }

    @Override
    public List<String> getParameterNames() {
        return new ArrayList<>(columns.keySet());
    }

    /** The parameter of that name, or null. */
    public GParameter getParameter(String name) {
        return columns.containsKey(name) ? new GParameter(name) : null;
    }

    public List<String> getColumn(String name) {
        return columns.get(name);
    }

    /** Adds a column (one value a row) that an analysis derived; it must have a value for every row. */
    public void addDerivedParameter(String name, List<String> values) {
        if (values.size() != rows) {
            throw new IllegalArgumentException(name + " has " + values.size() + " values for " + rows + " rows");
        }
        columns.put(name, new ArrayList<>(values));
        analyticParameters.add(name);
    }

    /** Writes the columns an analysis added to this sample to a CSV file in the temp folder and returns it. */
    public File exportAnalyticParameters() {
        File out = new File(System.getProperty("java.io.tmpdir"), fileName + ".analytic.csv");
        try {
            writeCSV(out, analyticParameters);
        } catch (IOException e) {
            return null;
        }
        return out;
    }

    /** Writes the named columns, a header then one row per event, as CSV. */
    public void writeCSV(File file, List<String> names) throws IOException {
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.println(String.join(",", names));
            for (int r = 0; r < rows; r++) {
                List<String> row = new ArrayList<>();
                for (String n : names) {
                    row.add(columns.get(n).get(r));
                }
                w.println(String.join(",", row));
            }
        }
    }
}
