// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.layout.presentation;

import com.treestar.flowjo.core.Sample;
import com.treestar.layout.editor.Editor;
import com.treestar.lib.xml.WindowState;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/** A text box of a layout. */
public class FigStyledText extends Fig {
    private final String text;
    private Font font;
    private int fontSize;
    private Color fontColor;
    private boolean displayed;
    private Sample sample;

    public FigStyledText(Editor editor, String text) {
        super("Text", editor, null);
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    public void removeSampleRefs(Sample s) {
        if (sample == s) {
            sample = null;
        }
    }

    public void sampleChanged(Sample s) {
        sample = s;
    }

    public void setPosition(WindowState state, Point point) {
        setLocation(point);
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
