// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import javax.swing.JList;
import javax.swing.ListModel;

public class FJList extends JList<Object> {
    public FJList(ListModel<Object> model) {
        super(model);
    }
}
