// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core.nodes;

import java.util.ArrayList;
import java.util.List;

/** A node of the workspace's tree: a population, an analysis or a graph. */
public class AppNode {
    private final String name;
    private AppNode parent;
    protected final List<AppNode> children = new ArrayList<>();

    public AppNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AppNode getParent() {
        return parent;
    }

    public boolean isPopNode() {
        return false;
    }

    public void addChild(AppNode child) {
        child.parent = this;
        children.add(child);
    }

    /** The node's own children list. */
    public List<AppNode> getActualChildren() {
        return children;
    }
}
