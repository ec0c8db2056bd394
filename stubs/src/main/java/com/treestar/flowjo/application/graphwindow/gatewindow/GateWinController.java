// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.graphwindow.gatewindow;

import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.nodes.GraphNode;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.gui.FJFrame;

import java.awt.Point;

/** A graph window on a population. */
public class GateWinController {
    private final PopNode population;
    private GraphSpec graphSpec;
    private final FJFrame frame = new FJFrame();
    private GraphNode node;
    private int events = -1;

    public GateWinController(PopNode population, GraphSpec graphSpec) {
        this.population = population;
        this.graphSpec = graphSpec;
    }

    /** Counts the population's events for the graph. */
    public void eval(boolean now) {
        events = population.getEventCount();
    }

    public int getEventCount() {
        return events;
    }

    /** Takes the spec as the graph's own. */
    public void updateGraphSpec() {
        graphSpec = graphSpec.clone(population.getSample());
        node = new GraphNode(population, graphSpec);
    }

    public void init(Point location) {
        frame.setTitle(population.getName());
        frame.setLocation(location);
        frame.setSize(450, 450);
    }

    public FJFrame getFrame() {
        return frame;
    }

    public GraphNode getNode() {
        if (node == null) {
            node = new GraphNode(population, graphSpec);
        }
        return node;
    }
}
