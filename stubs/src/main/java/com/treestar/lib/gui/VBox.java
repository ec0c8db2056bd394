// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/** A column of components. */
public class VBox extends Box {
    public VBox(Component... components) {
        super(BoxLayout.Y_AXIS);
        for (Component c : components) {
            add(c);
        }
    }
}
