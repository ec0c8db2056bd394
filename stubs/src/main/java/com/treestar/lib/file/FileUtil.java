// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static void write(File file, String text) throws IOException {
        ensureParentExists(file);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void ensureParentExists(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
