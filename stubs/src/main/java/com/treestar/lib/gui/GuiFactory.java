// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.swing.FJCommandButton;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;

public class GuiFactory {
    /** Fixes a component's size: minimum, preferred and maximum alike. */
    public static void setSizes(Component c, Dimension size) {
        c.setMinimumSize(size);
        c.setPreferredSize(size);
        c.setMaximumSize(size);
    }

    /** A command button named after the action that runs the action when pressed. */
    public static FJCommandButton makeCommandButton(FJAction action) {
        FJCommandButton button = new FJCommandButton((String) action.getValue(Action.NAME));
        button.addActionListener(action);
        return button;
    }
}
