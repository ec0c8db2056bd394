// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

/** A parameter (column) of a sample. */
public class GParameter {
    private final String name;

    public GParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The name by which graphs refer to this parameter. */
    public String getIdentifier() {
        return name;
    }
}
