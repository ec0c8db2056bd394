// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.core;

import com.flowjo.lib.parameters.ParameterSetCollection;

import java.util.ArrayList;
import java.util.List;

/** Results that can also carry collections of parameter (gene) sets. */
public class SeqGeqExternalAlgorithmResults extends ExternalAlgorithmResults {
    private final List<ParameterSetCollection> collections = new ArrayList<>();

    public void addParameterSetCollection(ParameterSetCollection collection) {
        collections.add(collection);
    }

    public List<ParameterSetCollection> getParameterSetCollections() {
        return collections;
    }
}
