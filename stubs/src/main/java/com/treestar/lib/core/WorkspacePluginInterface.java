// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;

/** A plug-in that works on the whole workspace. */
public interface WorkspacePluginInterface {
    String getName();

    String getServerUrl();

    SElement getElement();

    boolean openWorkspace(SElement workspaceElement);

    void save(SElement workspaceElement);

    void endSession();

    String getVersion();
}
