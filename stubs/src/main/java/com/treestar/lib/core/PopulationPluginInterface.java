// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

/** A plug-in that runs on a population: the host asks for options, exports the data and applies the results. */
public interface PopulationPluginInterface {
    String getName();

    SElement getElement();

    void setElement(SElement element);

    List<String> getParameters();

    Icon getIcon();

    String getVersion();

    ExportFileTypes useExportFileType();

    boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

    ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);
}
