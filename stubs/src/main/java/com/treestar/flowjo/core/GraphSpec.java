// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

import com.treestar.lib.fjml.types.DisplayType;

/** How a population is graphed: type, axes and display settings. */
public class GraphSpec {
    private Sample sample;
    private AxisSpec xAxis = new AxisSpec();
    private AxisSpec yAxis = new AxisSpec();
    private DisplayType type = DisplayType.Pseudocolor;
    private boolean pivot;
    private boolean drawLargeDots;
    private boolean showOutliers;
    private int smoothing;
    private int numberOfDots;
    private int graphResolution = 256;

    /** A copy of this spec for graphing the given sample. */
    public GraphSpec clone(Sample forSample) {
        GraphSpec g = new GraphSpec();
        g.sample = forSample;
        g.xAxis = xAxis.copy();
        g.yAxis = yAxis.copy();
        g.type = type;
        g.pivot = pivot;
        g.drawLargeDots = drawLargeDots;
        g.showOutliers = showOutliers;
        g.smoothing = smoothing;
        g.numberOfDots = numberOfDots;
        g.graphResolution = graphResolution;
        return g;
    }

    public void setPivot(boolean pivot) {
        this.pivot = pivot;
    }

    public void setType(DisplayType type) {
        this.type = type;
    }

    public DisplayType getType() {
        return type;
    }

    public void setAxisNames(String x, String y) {
        xAxis.setAxisParameter(x);
        yAxis.setAxisParameter(y);
    }

    public void setDrawLargeDots(boolean drawLargeDots) {
        this.drawLargeDots = drawLargeDots;
    }

    public void setSmoothing(int smoothing) {
        this.smoothing = smoothing;
    }

    public void setShowOutliers(boolean showOutliers) {
        this.showOutliers = showOutliers;
    }

    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
    }

    public void setGraphResolution(int graphResolution) {
        this.graphResolution = graphResolution;
    }

    public AxisSpec getXAxis() {
        return xAxis;
    }

    public AxisSpec getYAxis() {
        return yAxis;
    }
}
