// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;

public class PluginHelper {
    /** The parameters of the queried sample, or null when there is no sample. */
    public static ParameterSetMgrInterface getParameterSetMgr(SElement el) {
        return FJPluginHelper.getSample(el);
    }

    /** The number of events in the queried population. */
    public static int getNumTotalEvents(SElement el) {
        PopNode pop = FJPluginHelper.getParentPopNode(el);
        return pop != null ? pop.getEventCount() : FJPluginHelper.getSample(el).getNumRows();
    }

    /** Hands the host a CSV of derived parameters (a column a parameter, a row per event). */
    public static void createClusterParameter(ExternalAlgorithmResults results, String name, File csvFile) {
        results.setCSVFile(name, csvFile);
    }
}
