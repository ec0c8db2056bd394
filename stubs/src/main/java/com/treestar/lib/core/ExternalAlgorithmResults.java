// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.core;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** What a population plug-in hands back to the host. */
public class ExternalAlgorithmResults {
    private String workspaceString;
    private String gatingML;
    private final List<URL> imageURLs = new ArrayList<>();
    private File csvFile;
    private String csvParameterName;

    public void setWorkspaceString(String workspaceString) {
        this.workspaceString = workspaceString;
    }

    public String getWorkspaceString() {
        return workspaceString;
    }

    public void setGatingML(String gatingML) {
        this.gatingML = gatingML;
    }

    public String getGatingML() {
        return gatingML;
    }

    /** Each call adds an image. */
    public void setImageURL(URL url) {
        imageURLs.add(url);
    }

    public List<URL> getImageURLs() {
        return imageURLs;
    }

    /** The derived-parameter CSV the host adds to the sample. */
    public void setCSVFile(String parameterName, File csvFile) {
        this.csvParameterName = parameterName;
        this.csvFile = csvFile;
    }

    public File getCSVFile() {
        return csvFile;
    }
}
