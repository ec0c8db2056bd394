// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.layout.presentation;

import com.treestar.layout.editor.Editor;

import java.awt.Point;

public class FigFactory {
    public static FigStyledText makeFigFjmlText(int x, int y, int w, int h, Editor editor, String text) {
        FigStyledText fig = new FigStyledText(editor, text);
        fig.setLocation(new Point(x, y));
        return fig;
    }
}
