// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.layout.presentation;

import java.util.ArrayList;
import java.util.Arrays;

/** A list of layout figures. */
public class FigList extends ArrayList<Fig> {
    public FigList(Fig[] figs) {
        super(Arrays.asList(figs));
    }

    public void addFig(Fig fig) {
        add(fig);
    }
}
