// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core.nodes;

import java.util.ArrayList;
import java.util.Collection;

/** A list of workspace nodes. */
public class NodeList extends ArrayList<AppNode> {
    public NodeList(AppNode node) {
        add(node);
    }

    public NodeList(Collection<? extends AppNode> nodes) {
        super(nodes);
    }

    /** The populations in this list that are gated on the given parameter. */
    public NodeList getChildrenByXParm(String parName) {
        NodeList result = new NodeList(new ArrayList<AppNode>());
        for (AppNode n : this) {
            if (n instanceof PopNode && parName.equals(((PopNode) n).getXParm())) {
                result.add(n);
            }
        }
        return result;
    }
}
