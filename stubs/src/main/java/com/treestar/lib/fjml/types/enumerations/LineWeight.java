// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.fjml.types.enumerations;

public enum LineWeight {
    NORMAL, THICK
}
