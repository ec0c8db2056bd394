// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.flowdx;

/** Helpers for shared data sets; the plug-ins only make one. */
public class FlowCAPUtil {
}
