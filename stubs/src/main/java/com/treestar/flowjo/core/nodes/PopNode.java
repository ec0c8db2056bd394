// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.Sample;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;

import java.awt.Point;
import java.util.List;

/**
 * A population of a sample: all its events, or those of its parent population whose value of
 * one parameter lies in a range (a range gate).
 */
public class PopNode extends AppNode {
    private final Sample sample;
    private final GraphSpec graphSpec = new GraphSpec();
    private String xParm;
    private double min;
    private double max;

    public PopNode(String name, Sample sample) {
        super(name);
        this.sample = sample;
    }

    /** A population gated on parName from min to max. */
    public PopNode(String name, Sample sample, String parName, double min, double max) {
        this(name, sample);
        this.xParm = parName;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean isPopNode() {
        return true;
    }

    public Sample getSample() {
        return sample;
    }

    public GraphSpec getGraphSpec() {
        return graphSpec;
    }

    public String getXParm() {
        return xParm;
    }

    public NodeList getChildren() {
        return new NodeList(children);
    }

    public void removeAnalysisNode(AppNode node) {
        children.remove(node);
    }

    /** Whether the event at row r is in this population. */
    public boolean contains(int r) {
        if (getParent() instanceof PopNode && !((PopNode) getParent()).contains(r)) {
            return false;
        }
        if (xParm == null) {
            return true;
        }
        List<String> column = sample.getColumn(xParm);
        if (column == null) {
            return false;
        }
        try {
            double v = Double.parseDouble(column.get(r));
            return v >= min && v <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int getEventCount() {
        int n = 0;
        for (int r = 0; r < sample.getNumRows(); r++) {
            if (contains(r)) {
                n++;
            }
        }
        return n;
    }

    /** A figure of this population to drop on a chart at the given point. */
    public Fig makeFigForDrop(Point point, Editor editor) {
        Fig fig = new Fig("Population", editor, this);
        fig.setLocation(point);
        return fig;
    }
}
