// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.workspace.manager;

import com.treestar.lib.misc.CommandLineArgProcessor;

/** The running application; its name decides the plug-ins' mode, so whoever starts the host sets it. */
public class FJApplication {
    private static final FJApplication instance = new FJApplication();
    private String appName;
    private final CommandLineArgProcessor startupCommands = new CommandLineArgProcessor();

    public static FJApplication getInstance() {
        return instance;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public CommandLineArgProcessor getStartupCommands() {
        return startupCommands;
    }
}
