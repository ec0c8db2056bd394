// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.JButton;

public class FJButton extends JButton {
    public FJButton(String text) {
        super(text);
    }

    public FJButton(Action action, Font font) {
        super(action);
        setFont(font);
    }
}
