// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/** An action whose work is doAction; by default it hands the event to a listener. */
public class FJAction extends AbstractAction {
    private ActionListener listener;

    public FJAction() {
    }

    public FJAction(ActionListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    public void doAction(ActionEvent e) {
        if (listener != null) {
            listener.actionPerformed(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        doAction(e);
    }
}
