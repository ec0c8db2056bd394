// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.lib.parameters;

import java.util.ArrayList;
import java.util.List;

/** A named list of parameter (gene) names. */
public class ParameterSet {
    private final String name;
    private final List<String> parameterNames;

    public ParameterSet(String name, List<String> parameterNames) {
        this.name = name;
        this.parameterNames = new ArrayList<>(parameterNames);
    }

    public String getName() {
        return name;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }
}
