// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.file;

import com.treestar.lib.i18n.DictKey;

import java.awt.Component;

import javax.swing.filechooser.FileFilter;

/** What a file chooser should ask for. */
public class FileChooserRequest {
    public DictKey title;
    public FileFilter filter;
    public boolean saveFile;
    public boolean filesOnly;
    public boolean directoriesOnly;
    public boolean multiple;
    public FJFileRef startLocation;
    public DictKey approveButton;
    public String defaultFilename;
    public Component parentComponent;

    public DictKey getTitle() {
        return title;
    }

    public DictKey getApproveButton() {
        return approveButton;
    }
}
