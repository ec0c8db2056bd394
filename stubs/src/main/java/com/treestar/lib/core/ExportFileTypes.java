// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.core;

/** How the host exports a population before a plug-in runs on it. */
public enum ExportFileTypes {
    CSV_PIR_SCALE, NONE
}
