// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.swing;

import org.pushingpixels.flamingo.api.common.JCommandButton;

/** A command button with a rich tooltip. */
public class FJCommandButton extends JCommandButton {
    public FJCommandButton(String title) {
        super(title);
    }
}
