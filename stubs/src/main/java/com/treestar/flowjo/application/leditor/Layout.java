// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.leditor;

import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigList;

/** A page of the layout editor holding figures. */
public class Layout {
    private String name = "Layout";
    private boolean showPageBreaks = true;
    private boolean showGrid = true;
    private final FigList figs = new FigList(new Fig[0]);
    private final Editor editor = new Editor(this);

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setShowPageBreaks(boolean showPageBreaks) {
        this.showPageBreaks = showPageBreaks;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public Editor getEditor() {
        return editor;
    }

    public FigList getFigList() {
        return figs;
    }
}
