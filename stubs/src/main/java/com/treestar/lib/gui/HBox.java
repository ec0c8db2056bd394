// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/** A row of components. */
public class HBox extends Box {
    public HBox(Component... components) {
        super(BoxLayout.X_AXIS);
        for (Component c : components) {
            add(c);
        }
    }
}
