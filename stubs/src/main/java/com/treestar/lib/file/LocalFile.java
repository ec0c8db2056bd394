// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.file;

import java.io.File;
import java.net.URI;

/** A file on this machine. */
public class LocalFile implements FJFileRef {
    private final File file;

    public LocalFile(String path) {
        this.file = new File(path);
    }

    @Override
    public File getLocalFile() {
        return file;
    }

    @Override
    public URI toURI() {
        return file.toURI();
    }
}
