// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.swing;

import javax.swing.JComboBox;

public class FJComboBox extends JComboBox<Object> {
    public FJComboBox(Object[] items) {
        super(items);
    }
}
