// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui;

import java.awt.Font;

public class FontUtil {
    /** The font of dialog buttons. */
    public static final Font dlog10 = new Font(Font.DIALOG, Font.PLAIN, 10);
}
