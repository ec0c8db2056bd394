// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.file;

import java.io.File;
import java.net.URI;

/** A reference to a file the host can read. */
public interface FJFileRef {
    File getLocalFile();

    URI toURI();
}
