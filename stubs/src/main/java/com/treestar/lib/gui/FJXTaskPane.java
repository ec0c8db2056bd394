// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import org.jdesktop.swingx.JXTaskPane;

/** A titled pane that folds away. */
public class FJXTaskPane extends JXTaskPane {
    public FJXTaskPane(String title) {
        super(title);
    }
}
