// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.file;

import com.treestar.lib.i18n.DictKey;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/** Accepts files whose names end with one of the extensions (and folders when asked). */
public class ExtensionFileFilter extends FileFilter {
    private final DictKey description;
    private final boolean acceptFolders;
    private final String[] extensions;

    public ExtensionFileFilter(DictKey description, boolean acceptFolders, String[] extensions) {
        this.description = description;
        this.acceptFolders = acceptFolders;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return acceptFolders;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (name.endsWith(ext.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description.lookup();
    }
}
