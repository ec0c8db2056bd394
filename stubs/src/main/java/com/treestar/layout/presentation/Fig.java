// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.layout.presentation;

import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.layout.editor.Editor;

import java.awt.Color;
import java.awt.Point;
import java.net.URL;

/**
 * A figure of a layout: a chart ("ChartData"), its legend ("Legend"), an image ("Image"), text
 * ("Text"), or a population being dragged ("Population").
 */
public class Fig {
    private final String elementName;
    private final Editor parentEditor;
    private final PopNode population;
    private LEChartController controller;
    private URL imageURL;
    private Point location = new Point(0, 0);
    private boolean wantsDrops;
    private Color lineColor = Color.BLACK;

    public Fig(String elementName, Editor parentEditor, PopNode population) {
        this.elementName = elementName;
        this.parentEditor = parentEditor;
        this.population = population;
    }

    /** A chart of the controller's population. */
    public static Fig chart(Editor editor, LEChartController controller) {
        Fig fig = new Fig("ChartData", editor, null);
        fig.controller = controller;
        return fig;
    }

    /** A picture shown from a URL. */
    public static Fig image(Editor editor, URL url) {
        Fig fig = new Fig("Image", editor, null);
        fig.imageURL = url;
        return fig;
    }

    public String getElementName() {
        return elementName;
    }

    public Editor getParentEditor() {
        return parentEditor;
    }

    public PopNode getPopulation() {
        return population;
    }

    public URL getImageURL() {
        return imageURL;
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = new Point(location);
    }

    public void setWantsDrops(boolean wantsDrops) {
        this.wantsDrops = wantsDrops;
    }

    /** A chart that wants drops overlays each dropped population on top of what it shows. */
    public void dropFigs(FigList figs, Point at, boolean copy) {
        if (!wantsDrops || controller == null) {
            return;
        }
        for (Fig f : figs) {
            if (f.population != null) {
                controller.getModel().addFirst(f.population);
            }
        }
    }

    public LEChartController getController() {
        return controller;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void repaint() {
    }

    /** Drops the chart's cached drawing so it is made again from its spec. */
    public void reset() {
    }
}
