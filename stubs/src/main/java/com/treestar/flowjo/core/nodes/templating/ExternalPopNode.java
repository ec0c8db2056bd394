// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core.nodes.templating;

import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

/** The node of a population plug-in's run under the population it ran on. */
public class ExternalPopNode extends PopNode {
    private final SElement pluginElement;

    public ExternalPopNode(String name, Sample sample, SElement pluginElement) {
        super(name, sample);
        this.pluginElement = pluginElement;
    }

    public SElement getPluginElement() {
        return pluginElement;
    }
}
