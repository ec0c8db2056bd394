package logic;

import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.layout.presentation.Fig;
import com.treestar.lib.explorer.TemplateChangeEvent;

import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.util.List;

/**
 * Layout helpers for result images.
 */
public class Utilities_MVP {

    /**
     * Makes a new layout named layoutName in the sample's layout editor, as
     * UtilitiesIJT.addFiguresToLE does, and adds one image figure per file, left to right. With
     * addRows a new row starts after maxColumns figures.
     */
    public static void addImageToLE(List<File> images, Sample sample, String layoutName, int maxColumns, boolean showLayout, boolean addRows) throws MalformedURLException {
        // The new layout comes from doNewTemplate; it is named and has its page breaks and grid
        // turned off before any image goes in.
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        // x starts at -1 so that the first image, after its increment, lands in column 0.
        int x = -1;
        int y = 0;
        for (File image : images) {
            // Without addRows, x keeps growing and every image goes on one row.
            if (addRows && x == maxColumns - 1) {
                x = 0;
                y++;
            } else {
                x++;
            }
            Fig fig = Fig.image(layout.getEditor(), image.toURI().toURL());
            // Cells are 450 apart from an origin of (300, 100). For example, x 2 and y 1 give
            // (1200, 550).
            fig.setLocation(new Point((450 * x) + 300, (450 * y) + 100));
            layout.getEditor().addFig(fig);
        }
        if (showLayout) {
            layoutEditor.show();
        }
        // Fired even when showLayout is false.
        layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor, layout));
    }
}
