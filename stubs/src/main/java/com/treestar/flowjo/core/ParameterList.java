// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.core;

import java.util.ArrayList;

/** The parameters of a sample. */
public class ParameterList extends ArrayList<GParameter> {
    public boolean hasParameter(String name) {
        return stream().anyMatch(p -> p.getName().equals(name));
    }
}
