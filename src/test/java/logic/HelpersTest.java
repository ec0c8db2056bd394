/*
 * Checks small plug-in helpers against a live host: the advanced-options k-NN field, cluster
 * overlays on a parent without cluster gates, the parameter selector's name cutting, and the
 * dialog builders FJParSetter, makeHTMPar and fjDblFieldBox. The HostState rule gives each test a
 * new workspace and afterwards puts back Seurat's statics, the app name and the locale, so tests
 * may change them freely. Dialog tests run the click that opens a dialog on a background thread
 * through SwingDriver and drive the dialog from the test thread, waiting on the background result
 * with a time limit.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.layout.presentation.Fig;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pushingpixels.flamingo.api.common.JCommandButton;

public class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public HostState host = new HostState();

    /** Opens the advanced dialog, types the value, presses the button; returns what the field showed. */
    private static String editKnn(JCommandButton button, String value, String press) throws Exception {
        // The click runs in the background because the test thread must stay free to find the
        // dialog's field and press its buttons while the dialog is open.
        Future<?> dialog = SwingDriver.inBackground(() -> {
            button.doActionClick();
            return null;
        });
        // Waits for the field instance AdvancedOptionsUtil keeps, so the read below sees what the
        // dialog opened with.
        SwingDriver.await(RangedDoubleTextField.class, f -> f == AdvancedOptionsUtil.knnField);
        // Read before the edit, so the caller can check the value an opening shows.
        String shown = AdvancedOptionsUtil.knnField.getText();
        SwingDriver.onEdt(() -> AdvancedOptionsUtil.knnField.setText(value));
        SwingDriver.press(press);
        // A dialog that never closes fails the test after 30 seconds instead of hanging it.
        dialog.get(30, TimeUnit.SECONDS);
        return shown;
    }

    @Test
    public void advancedOptionsSaveKeepsTheValueAndCancelDiscardsTheEdit() throws Exception {
        JCommandButton button = AdvancedOptionsUtil.theButton();
        editKnn(button, "25", "Save");
        assertEquals("25", AdvancedOptionsUtil.knnLabel.getText());
        // The next opening shows the saved value; Cancel keeps it.
        assertEquals("25", editKnn(button, "40", "Cancel"));
        assertEquals("25", AdvancedOptionsUtil.knnLabel.getText());
    }

    @Test
    public void overlaysOnAParentWithoutClusterGatesLeaveTheChartAsItWas() throws Exception {
        File csv = tmp.newFile("cells.csv");
        Files.write(csv.toPath(), "G1,G2\n1,2\n3,4\n".getBytes());
        CSVSample sample = new CSVSample(csv);
        Workspace.getCurrent().addSample(sample);
        Layout layout = Workspace.getCurrent().getLayoutEditor().doNewTemplate();
        LEChartController chart = new LEChartController(sample.getSampleNode(), sample.getSampleNode().getGraphSpec());
        layout.getEditor().addFig(Fig.chart(layout.getEditor(), chart));

        // The sample holds only G1 and G2, so neither the UMAP parameters nor any Seurat_Clusters
        // gate exist for the overlays to use.
        UtilitiesIJT.createOverlays(new ArrayList<>(Arrays.asList("UMAP_X", "UMAP_Y")), sample, sample.getSampleNode(),
                "Results", 30, false, "Seurat_Clusters", HostState.query(csv.getName()), false, true);
        // One model, the sample node the chart was built on, means no overlay was added.
        assertEquals(1, chart.getModel().size());
    }

    @Test
    public void parameterSelectorGivesAllNamesBackWithoutDescriptions() {
        AgnosticParameterSelector selector = new AgnosticParameterSelector(null);
        // The first name carries a description after " : "; only the part before it should come
        // back, and a name without one unchanged.
        selector.parameterNames.addAll(Arrays.asList("FSC-A : Size", "CD3"));
        List<Object> gui = selector.addParameterSelector(new ArrayList<>());
        assertEquals(Arrays.asList("FSC-A", "CD3"), selector.getParametersFromSelector(gui));
    }

    @Test
    public void dialogPartsFollowTheirRules() {
        JList<String> list = new JList<>(new String[] {"CD3 :: FITC", "CD4 :: PE", "CD8"});
        // Nothing selected gives the default; with several selected the last selected entry wins,
        // cut at " :: " when it has a description.
        assertEquals("none", UtilitiesIJT.FJParSetter(list, "none"));
        list.setSelectedIndices(new int[] {0, 1});
        assertEquals("CD4", UtilitiesIJT.FJParSetter(list, "none"));
        list.setSelectedIndices(new int[] {0, 2});
        assertEquals("CD8", UtilitiesIJT.FJParSetter(list, "none"));

        String bold = UtilitiesIJT.makeHTMPar("Hi", 120, 9, "left", true);
        String plain = UtilitiesIJT.makeHTMPar("Hi", 120, 9, "left", false);
        // Width and font size come from the arguments in both variants; only the bold one wraps
        // the text in <b>.
        assertTrue(bold.startsWith("<html><p style=\"width: 120px;\"") && bold.endsWith("<b>Hi</b></p></html>"));
        assertTrue(plain.contains("font-size:9px") && plain.endsWith(">Hi</p></html>"));
        assertFalse(plain.contains("<b>"));

        JPanel home = new JPanel();
        // Range 0.1 to 10, start value 0.5; the box is added to home as its only component.
        RangedDoubleTextField field = UtilitiesIJT.fjDblFieldBox(home, 0, "Res", "tip", 0.1, 10, 0.5);
        assertEquals(1, home.getComponentCount());
        assertEquals(0.5, field.getDouble(), 0);
        field.setText("3");
        assertEquals(3, field.getDouble(), 0);
        // 20 is above the maximum of 10, so getDouble keeps the last value in range, 3.
        field.setText("20");
        assertEquals(3, field.getDouble(), 0);
    }
}
