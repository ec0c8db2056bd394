// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.undo;

import com.treestar.flowjo.application.workspace.Workspace;

import javax.swing.undo.UndoManager;

/** The undo history of a workspace. */
public class FJUndoManager extends UndoManager {
    public FJUndoManager(Workspace workspace) {
    }
}
