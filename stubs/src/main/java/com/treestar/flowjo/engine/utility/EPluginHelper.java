// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.engine.utility;

import java.io.File;

public class EPluginHelper {
    /** A link to a local file, as the workspace stores it. */
    public static String makeHttpRef(String path) {
        return new File(path).toURI().toString();
    }
}
