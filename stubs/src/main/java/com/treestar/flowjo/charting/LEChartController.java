// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.charting;

import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.PopModelList;
import com.treestar.flowjo.core.nodes.PopNode;

/** The chart of a layout figure: its graph spec and the populations it draws. */
public class LEChartController {
    private final GraphSpec graphSpec;
    private final PopModelList model = new PopModelList();

    public LEChartController(PopNode population, GraphSpec graphSpec) {
        this.graphSpec = graphSpec;
        model.addFirst(population);
    }

    public PopModelList getModel() {
        return model;
    }

    public GraphSpec getGraphSpec() {
        return graphSpec;
    }
}
