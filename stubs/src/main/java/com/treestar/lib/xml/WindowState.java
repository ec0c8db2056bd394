// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.xml;

import java.awt.Dimension;

/** Size of a window or figure as saved in the workspace. */
public class WindowState {
    private Dimension size;

    public void setSize(Dimension size) {
        this.size = size;
    }
}
