// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

public class FJLabel extends JLabel {
    public FJLabel() {
    }

    public FJLabel(String text) {
        super(text);
    }
}
