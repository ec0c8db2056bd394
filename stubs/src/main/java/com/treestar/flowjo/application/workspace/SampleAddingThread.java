// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.workspace;

/** Adds samples to the workspace in the background. */
public class SampleAddingThread {
    public interface SamplesLoadedCallback {
        void samplesLoaded();
    }
}
