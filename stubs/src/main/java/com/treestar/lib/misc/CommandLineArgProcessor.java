// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.misc;

/** The host's start-up commands; this stand-in is started without any. */
public class CommandLineArgProcessor {
    public boolean isExecutingStartupCommands() {
        return false;
    }
}
