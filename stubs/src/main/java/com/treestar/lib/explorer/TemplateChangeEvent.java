// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.explorer;

import com.treestar.flowjo.application.leditor.Layout;

import java.util.EventObject;

/** Tells that a layout changed. */
public class TemplateChangeEvent extends EventObject {
    private final Layout layout;

    public TemplateChangeEvent(Object source, Layout layout) {
        super(source);
        this.layout = layout;
    }
}
