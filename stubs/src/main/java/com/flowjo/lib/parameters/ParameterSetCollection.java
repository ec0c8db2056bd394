// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.lib.parameters;

import java.util.ArrayList;
import java.util.List;

public class ParameterSetCollection {
    private final String name;
    private final List<ParameterSet> sets = new ArrayList<>();

    public ParameterSetCollection(String name) {
        this.name = name;
    }

    public void addParameterSet(ParameterSet set) {
        sets.add(set);
    }

    public String getName() {
        return name;
    }

    public List<ParameterSet> getParameterSets() {
        return sets;
    }
}
