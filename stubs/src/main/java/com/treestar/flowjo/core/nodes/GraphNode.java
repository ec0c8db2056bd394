// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.core.GraphSpec;

/** A graph of a population, as a graph window shows it. */
public class GraphNode extends AppNode {
    private final PopNode population;
    private final GraphSpec graphSpec;

    public GraphNode(PopNode population, GraphSpec graphSpec) {
        super(population.getName());
        this.population = population;
        this.graphSpec = graphSpec;
    }

    public PopNode getPopulation() {
        return population;
    }

    public GraphSpec getGraphSpec() {
        return graphSpec;
    }
}
