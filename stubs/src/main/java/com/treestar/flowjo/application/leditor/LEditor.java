// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.application.leditor;

import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.lib.explorer.TemplateChangeEvent;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/** The layout editor: the workspace's layouts, one of them current. Keeps state only; it draws nothing. */
public class LEditor {
    private final List<Layout> layouts = new ArrayList<>();
    private Layout current;

    /** Makes a new layout and makes it current. */
    public synchronized Layout doNewTemplate() {
        current = new Layout();
        layouts.add(current);
        return current;
    }

    public synchronized Layout getCurLayout() {
        return current;
    }

    public synchronized List<Layout> getLayouts() {
        return new ArrayList<>(layouts);
    }

    /** The editor of the current layout. */
    public synchronized Editor getEditor() {
        return current.getEditor();
    }

    /** Places a figure of the current layout at a point. */
    public void receiveDrop(Point point, Fig fig, Editor target, Object data) {
        fig.setLocation(point);
    }

    public synchronized void fireTemplateChanged(TemplateChangeEvent event) {
    }

    public Point getLocation() {
        return new Point(0, 0);
    }

    public void show() {
    }

    public void repaint() {
    }
}
