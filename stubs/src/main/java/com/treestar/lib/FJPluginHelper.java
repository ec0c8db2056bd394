// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;

/**
 * Resolves the query element the host hands to a population plug-in. Its FcmlQuery child names
 * the sample ("sample", a file name of the current workspace) and, when the plug-in runs below
 * the sample's root, the parent population ("population").
 */
public class FJPluginHelper {
    public static final String FCML_QUERY = "FcmlQuery";

    private static SElement query(SElement el) {
        SElement q = el.getChild(FCML_QUERY);
        return q == null ? el : q;
    }

    public static Sample getSample(SElement el) {
        return Workspace.getCurrent().getSample(query(el).getString("sample"));
    }

    /** The population named in the query, or null when the plug-in runs on the sample's root. */
    public static PopNode getParentPopNode(SElement el) {
        String name = query(el).getString("population");
        Sample sample = getSample(el);
        return name.isEmpty() || sample == null ? null : find(sample.getSampleNode(), name);
    }

    private static PopNode find(PopNode node, String name) {
        for (AppNode child : node.getActualChildren()) {
            if (child instanceof PopNode) {
                PopNode p = (PopNode) child;
                PopNode hit = p.getName().equals(name) ? p : find(p, name);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Reads each CSV file into a new sample of the current workspace. */
    public static void loadSamplesIntoWorkspace(SElement el, String[] paths) throws IOException {
        for (String path : paths) {
            Workspace.getCurrent().addSample(new CSVSample(new File(path)));
        }
    }
}
