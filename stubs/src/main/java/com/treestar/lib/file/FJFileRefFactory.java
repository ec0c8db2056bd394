// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class FJFileRefFactory {
    public static FJFileRef make(String path) throws IOException {
        return new LocalFile(path);
    }

    /** Only file: URIs name files on this machine. */
    public static FJFileRef make(URI uri) throws IOException {
        if (!"file".equals(uri.getScheme())) {
            throw new IOException("Not a local file: " + uri);
        }
        return new LocalFile(new File(uri).getPath());
    }
}
