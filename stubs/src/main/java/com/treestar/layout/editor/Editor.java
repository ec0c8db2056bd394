// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.layout.editor;

import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.GraphNode;
import com.treestar.flowjo.core.nodes.NodeList;
import com.treestar.layout.presentation.Fig;

import java.awt.Dimension;
import java.awt.Point;

/** Edits the figures of one layout. */
public class Editor {
    private final Layout layout;

    public Editor(Layout layout) {
        this.layout = layout;
    }

    public void addFig(Fig fig) {
        layout.getFigList().addFig(fig);
    }

    /** Adds a chart and its legend for each graph in the list, the first at the given point. */
    public void addFigs(NodeList nodes, Point at, Dimension size) {
        for (AppNode node : nodes) {
            if (node instanceof GraphNode) {
                GraphNode g = (GraphNode) node;
                Fig chart = Fig.chart(this, new LEChartController(g.getPopulation(), g.getGraphSpec()));
                chart.setLocation(at);
                addFig(chart);
                Fig legend = new Fig("Legend", this, null);
                legend.setLocation(new Point(at.x, at.y + 400));
                addFig(legend);
            }
        }
    }
}
