// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.gui.dots.DotShape;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoManager;

/** The populations drawn in one chart, the latest overlay first, each with its drawing style. */
public class PopModelList {
    private final List<PopModel> models = new ArrayList<>();

    public PopModel getPopModel(int i) {
        return models.get(i);
    }

    public int size() {
        return models.size();
    }

    /** Puts a population on top of the chart, as index 0. */
    public void addFirst(PopNode node) {
        models.add(0, new PopModel(node));
    }

    public static class PopModel {
        private final PopNode node;
        private Color color = Color.BLACK;
        private DotShape dotShape = DotShape.FILLED_CIRCLE;
        private int dotSize = 1;
        private LineWeight lineWeight = LineWeight.NORMAL;

        PopModel(PopNode node) {
            this.node = node;
        }

        public PopNode getNode() {
            return node;
        }

        public void setColor(Color color, UndoManager undo) {
            this.color = color;
        }

        public void setDotShape(DotShape dotShape, UndoManager undo) {
            this.dotShape = dotShape;
        }

        public void setDotSize(int dotSize, UndoManager undo) {
            this.dotSize = dotSize;
        }

        public void setLineWeight(LineWeight lineWeight, UndoManager undo) {
            this.lineWeight = lineWeight;
        }
    }
}
