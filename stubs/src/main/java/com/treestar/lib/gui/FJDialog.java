// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import java.awt.Frame;

import javax.swing.JDialog;

public class FJDialog extends JDialog {
    public FJDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }
}
