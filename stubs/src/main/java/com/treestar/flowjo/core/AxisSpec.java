// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

/** One axis of a graph: the parameter it shows and its label. */
public class AxisSpec {
    private String axisParameter;
    private String label;

    public void setAxisParameter(String identifier) {
        this.axisParameter = identifier;
    }

    public String getAxisParameter() {
        return axisParameter;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    AxisSpec copy() {
        AxisSpec a = new AxisSpec();
        a.axisParameter = axisParameter;
        a.label = label;
        return a;
    }
}
