// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.application;

import com.treestar.flowjo.application.workspace.manager.FJApplication;

public class ApplicationInfo {
    public static boolean hasApp() {
        return FJApplication.getInstance() != null;
    }

    public static FJApplication getApplication() {
        return FJApplication.getInstance();
    }
}
