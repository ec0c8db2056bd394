// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.workspace;

import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.core.Sample;

import java.util.ArrayList;
import java.util.List;

/** The open workspace: its samples and its layout editor. */
public class Workspace {
    private static Workspace current;
    private final List<Sample> samples = new ArrayList<>();
    private final LEditor layoutEditor = new LEditor();

    /** The workspace the user has open, made on first use. */
    public static synchronized Workspace getCurrent() {
        if (current == null) {
            current = new Workspace();
        }
        return current;
    }

    public static synchronized void setCurrent(Workspace workspace) {
        current = workspace;
    }

    public synchronized void addSample(Sample sample) {
        sample.setWorkspace(this);
        samples.add(sample);
    }

    public synchronized List<Sample> getSamples() {
        return new ArrayList<>(samples);
    }

    /** The sample with this file name, or null. */
    public synchronized Sample getSample(String name) {
        return samples.stream().filter(s -> s.getShortFilename().equals(name)).findFirst().orElse(null);
    }

    public LEditor getLayoutEditor() {
        return layoutEditor;
    }
}
