/*
 * Tests of the Seurat plug-in's options dialogs, driven through SwingDriver while promptForOptions
 * runs on a background thread. The standard-pipeline dialog is checked for Back, OK and Cancel and
 * for the statics its OK sets: pipeline flags, resolution, DE method and classifier. The
 * multimodal dialog is checked under the "SeqGeq" app name and under the other one, which hand on
 * different parameter lists and name cuts. A last test builds what the host holds after a run and
 * checks that the next getElement call charts the clusters on UMAP and removes the plug-in's own
 * node. HostState puts Seurat's statics back after each test, since the dialogs write them.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.PopModelList;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.core.nodes.templating.ExternalPopNode;
import com.treestar.layout.presentation.Fig;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeuratDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public HostState host = new HostState();

    @Before
    public void setUp() {
        // The dialogs clear and fill this list in place: give them one of the test's own.
        Seurat.adtParameterNames = new ArrayList<>(Arrays.asList("stale"));
    }

    /** A sample of these columns (two rows) in the workspace, and the host's query element on it. */
    private SElement query(String header) throws Exception {
        File csv = tmp.newFile("cells.csv");
        // Two rows of five values, so the header must name five columns.
        Files.write(csv.toPath(), (header + "\n1,1,1,1,1\n2,2,2,2,2\n").getBytes());
        Workspace.getCurrent().addSample(new CSVSample(csv));
        return HostState.query(csv.getName());
    }

    @Test
    public void standardDialogBackReturnsHomeOkArmsTheRunAndCancelDeclines() throws Exception {
        List<String> names = Arrays.asList("G1", "G2", "G3", "CD3", "CD19");
        SElement query = query(String.join(",", names));
        // Starts from the opposite of what OK should set, so the assertions show OK changed each
        // flag.
        Seurat.stdPipeFlag = false;
        Seurat.StandardPipeline = false;
        Seurat.runWeightedNearestNeighbors = true;
        Seurat seurat = new Seurat();

        // promptForOptions does not return until the dialog is closed, so it runs in the
        // background while the test presses the buttons.
        Future<Boolean> ok = SwingDriver.inBackground(() -> seurat.promptForOptions(query, new ArrayList<>(names)));
        // Home, then the standard screen, Back, and the standard screen again.
        SwingDriver.press("Seurat Pipeline");
        SwingDriver.press("Back");
        SwingDriver.press("Seurat Pipeline");
        // Back led home again; the rebuilt list holds the features (appended again, see
        // UtilitiesIJT.universalStdParamSelector).
        JList<?> list = SwingDriver.await(JList.class, l -> l.getModel().getSize() >= names.size());
        // The resolution is the enabled number field (the QC percentages wait for the QC box).
        RangedDoubleTextField resolution = SwingDriver.await(RangedDoubleTextField.class, RangedDoubleTextField::isEnabled);
        // The DE box is told from the classifier box by its first item.
        FJComboBox de = SwingDriver.await(FJComboBox.class, c -> c.getItemAt(0).equals("Negative Binomial"));
        FJComboBox classifier = SwingDriver.await(FJComboBox.class, c -> c.getItemAt(0).equals("None"));
        SwingDriver.onEdt(() -> {
            // Index 1 is G2 however many names are appended after the features.
            list.setSelectedIndex(1);
            resolution.setText("1.25");
            de.setSelectedItem("Wilcox");
            classifier.setSelectedItem("huPBMC");
        });
        SwingDriver.press("OK");
        assertTrue(ok.get(30, TimeUnit.SECONDS));
        // OK selects the standard pipeline and clears both multimodal flags, even though
        // runWeightedNearestNeighbors was true before.
        assertTrue(Seurat.stdPipeFlag && Seurat.StandardPipeline);
        assertFalse(Seurat.multiModalFlag || Seurat.runWeightedNearestNeighbors);
        // Only the selected feature becomes the run's parameter list.
        assertEquals(Arrays.asList("G2"), seurat.getParameters());
        assertEquals(ExportFileTypes.CSV_PIR_SCALE, seurat.useExportFileType());
        assertEquals(1.25, Seurat.resolution, 0);
        // The label Wilcox is stored as wilcox, the name utilities.getDEMethod gives that label.
        assertEquals("wilcox", Seurat.deMethod);
        assertEquals("huPBMC", Seurat.selectedClassifier);

        Future<Boolean> cancelled = SwingDriver.inBackground(() -> seurat.promptForOptions(query, new ArrayList<>(names)));
        SwingDriver.press("Seurat Pipeline");
        SwingDriver.await(FJComboBox.class, c -> true);
        SwingDriver.press("Cancel");
        // Cancel makes promptForOptions return false.
        assertFalse(cancelled.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void multimodalOkInSeqGeqExportsRnaProteinsAndCellIdAndRunsWnn() throws Exception {
        // Under the "SeqGeq" app name the multimodal OK also adds CellId to the parameters.
        FJApplication.getInstance().setAppName("SeqGeq");
        SElement query = query("CellId,G1,G2,CD3,CD19");
        Seurat.stdPipeFlag = true;
        Seurat.runWeightedNearestNeighbors = false;
        Seurat seurat = new Seurat();

        Future<Boolean> ok = SwingDriver.inBackground(() -> seurat.promptForOptions(query,
                new ArrayList<>(Arrays.asList("CellId", "G1", "G2", "CD3", "CD19"))));
        SwingDriver.press("MultiModal");
        ParameterSelectionPanel rna = SwingDriver.await(ParameterSelectionPanel.class, p -> true);
        // The second panel is the one that is not the first; the first is taken as RNA.
        ParameterSelectionPanel adt = SwingDriver.await(ParameterSelectionPanel.class, p -> p != rna);
        SwingDriver.onEdt(() -> {
            // Indices 1 and 2 are G1 and G2 for RNA; 3 and 4 are CD3 and CD19 for proteins.
            rna.getList().setSelectedIndices(new int[] {1, 2});
            adt.getList().setSelectedIndices(new int[] {3, 4});
        });
        SwingDriver.press("OK");
        assertTrue(ok.get(30, TimeUnit.SECONDS));
        // RNA features, then proteins, then CellId last.
        assertEquals(Arrays.asList("G1", "G2", "CD3", "CD19", "CellId"), seurat.getParameters());
        assertEquals(Arrays.asList("CD3", "CD19"), Seurat.adtParameterNames);
        assertTrue(Seurat.runWeightedNearestNeighbors);
        // A multimodal OK turns WNN on and the standard flag off.
        assertFalse(Seurat.stdPipeFlag);
    }

    @Test
    public void multimodalOkInTheOtherModeHandsOnRnaAndProteinsCutAtTheirDescriptions() throws Exception {
        // Protein names in the list carry descriptions after " :: ", while the CSV header holds
        // only the short names.
        List<String> names = Arrays.asList("G1", "G2", "CD3 :: T cells", "CD19 :: B cells", "CD4");
        SElement query = query("G1,G2,CD3,CD19,CD4");
        Seurat seurat = new Seurat();

        Future<Boolean> ok = SwingDriver.inBackground(() -> seurat.promptForOptions(query, new ArrayList<>(names)));
        SwingDriver.press("MultiModal");
        // Plain JLists in this mode; the ADT list is the non-empty one that is not the RNA list.
        JList<?> rna = SwingDriver.await(JList.class, l -> l.getModel().getSize() > 0);
        JList<?> adt = SwingDriver.await(JList.class, l -> l.getModel().getSize() > 0 && l != rna);
        SwingDriver.onEdt(() -> {
            rna.setSelectedIndices(new int[] {0, 1});
            adt.setSelectedIndices(new int[] {2, 3});
        });
        SwingDriver.press("OK");
        assertTrue(ok.get(30, TimeUnit.SECONDS));
        // No CellId in this mode, and descriptions are cut: CD3 :: T cells becomes CD3.
        assertEquals(Arrays.asList("G1", "G2", "CD3", "CD19"), seurat.getParameters());
        assertEquals(Arrays.asList("CD3", "CD19"), Seurat.adtParameterNames);
        assertTrue(Seurat.multiModalFlag);
    }

    @Test
    public void firstSaveAfterARunChartsTheClustersOnUmapAndRemovesThePluginNode() throws Exception {
        Seurat seurat = new Seurat();
        // The run ID is the plug-in name after Seurat_ID_; the run's parameter and gate names
        // carry it as a suffix.
        String id = seurat.getName().replace("Seurat_ID_", "");
        File csv = tmp.newFile("cells.csv");
        Files.write(csv.toPath(), "G1,G2\n1,2\n3,4\n5,6\n7,8\n9,10\n11,12\n".getBytes());
        CSVSample sample = new CSVSample(csv);
        Workspace.getCurrent().addSample(sample);
        // Six cells get UMAP coordinates and clusters 1,1,2,2,3,3 as derived parameters, as a
        // finished run would leave them.
        sample.addDerivedParameter("UMAP_X_" + id, Arrays.asList("1", "2", "3", "4", "5", "6"));
        sample.addDerivedParameter("UMAP_Y_" + id, Arrays.asList("6", "5", "4", "3", "2", "1"));
        String clusterPar = "Seurat_Clusters_" + id;
        sample.addDerivedParameter(clusterPar, Arrays.asList("1", "1", "2", "2", "3", "3"));

        // What the host holds when the run is done: an earlier run's node, the gates this run made
        // and its plug-in's node.
        SElement query = HostState.query(csv.getName());
        PopNode root = sample.getSampleNode();
        // A node with another run's ID, which the clean-up must leave in place.
        ExternalPopNode earlierRun = new ExternalPopNode("Seurat_ID_0000", sample, query);
        root.addChild(earlierRun);
        // The parent spans 0.4 to 3.4 and child k spans k - 0.3 to k + 0.3, so Cluster 2 covers
        // 1.7 to 2.3 and holds exactly the cells with value 2.
        PopNode clusters = new PopNode("SeuratClusters" + id, sample, clusterPar, 0.4, 3.4);
        root.addChild(clusters);
        ExternalPopNode pluginNode = new ExternalPopNode(seurat.getName(), sample, query);
        root.addChild(pluginNode);
        for (int k = 1; k <= 3; k++) {
            clusters.addChild(new PopNode("Cluster " + k, sample, clusterPar, k - 0.3, k + 0.3));
        }

        // invokeAlgorithm ends by keeping the query and arming the clean-up for the next save.
        Field queryElement = Seurat.class.getDeclaredField("queryElement");
        queryElement.setAccessible(true);
        queryElement.set(null, query);
        Field armed = Seurat.class.getDeclaredField("invFlag");
        armed.setAccessible(true);
        armed.set(seurat, true);
        Seurat.runUMAP = true;
        Seurat.runWeightedNearestNeighbors = false;
        // The next save: with invFlag set, getElement starts the clean-up; the root is then polled
        // for up to 30 seconds until the plug-in node is gone.
        seurat.getElement();
        long end = System.currentTimeMillis() + 30_000;
        while (root.getActualChildren().contains(pluginNode) && System.currentTimeMillis() < end) {
            SwingDriver.sleep(100);
        }

        // Only the plug-in's node is removed; the earlier run and the clusters' gate remain in
        // their order.
        assertEquals("the root's children", Arrays.asList(earlierRun, clusters), root.getActualChildren());
        List<Layout> results = new ArrayList<>();
        for (Layout l : Workspace.getCurrent().getLayoutEditor().getLayouts()) {
            // Exactly one layout named for this run must exist.
            if (l.getName().equals("Seurat Results " + id)) {
                results.add(l);
            }
        }
        assertEquals(1, results.size());
        LEChartController chart = null;
        for (Fig fig : results.get(0).getFigList()) {
            // The chart is the figure whose element name is ChartData.
            if (fig.getElementName().equals("ChartData")) {
                chart = fig.getController();
            }
        }
        // With runUMAP on and WNN off, the axes are the run's UMAP parameters.
        assertEquals("UMAP_X_" + id, chart.getGraphSpec().getXAxis().getAxisParameter());
        assertEquals("UMAP_Y_" + id, chart.getGraphSpec().getYAxis().getAxisParameter());
        PopModelList models = chart.getModel();
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            drawn.add(models.getPopModel(i).getNode().getName());
        }
        // The latest overlay is on top (index 0), the clusters' parent gate at the bottom.
        assertEquals(Arrays.asList("Cluster 3", "Cluster 2", "Cluster 1", "SeuratClusters" + id), drawn);
    }
}
