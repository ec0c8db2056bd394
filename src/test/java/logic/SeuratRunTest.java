package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Seurat runs as the host makes them once the options dialog has set the run. */
public class SeuratRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public HostState host = new HostState();

    /** Three planted groups: markers of a huPBMC cell type, then genes of their own. */
    private static final List<List<String>> GROUPS = Arrays.asList(
            Arrays.asList("CD3E", "CD3D", "IL7R", "CCR7", "A1", "A2", "A3"),
            Arrays.asList("MS4A1", "CD79A", "CD79B", "B1", "B2", "B3", "B4"),
            Arrays.asList("CD14", "LYZ", "S100A8", "S100A9", "C1", "C2", "C3"));
    /**
     * Row g of PROTEIN_MEANS holds each protein's Poisson mean in group g, in the order of
     * PROTEINS: CD3 and CD4 high in group 0, CD19 high in group 1, CD4 at 30 in group 2.
     */
    private static final List<String> PROTEINS = Arrays.asList("CD3", "CD4", "CD19");
    private static final int[][] PROTEIN_MEANS = {{60, 60, 3}, {3, 3, 60}, {3, 30, 3}};

    /**
     * Text of every message a run showed; run collects it and the tests expect it empty unless the
     * run fails.
     */
    private final List<String> messages = new ArrayList<>();

    /**
     * 25 genes: the seven of each group, then N1 to N4, which no group raises.
     */
    private static List<String> genes() {
        List<String> genes = GROUPS.stream().flatMap(List::stream).collect(Collectors.toList());
        genes.addAll(Arrays.asList("N1", "N2", "N3", "N4"));
        return genes;
    }

    /**
     * Multiplies uniform draws until the product falls to e^-mean or below and returns the number
     * of draws less one; for mean 2 the limit is about 0.135.
     */
    private static int poisson(Random rnd, double mean) {
        int k = -1;
        for (double p = 1; p > Math.exp(-mean); p *= rnd.nextDouble()) {
            k++;
        }
        return k;
    }

    /** Writes cells.csv (CellId, genes, proteins; rows in group order) into the workspace. */
    private CSVSample addSample(int perGroup) throws Exception {
        // Fixed seed 7, so every test writes the same counts.
        Random rnd = new Random(7);
        StringBuilder csv = new StringBuilder("CellId," + String.join(",", genes()) + "," + String.join(",", PROTEINS) + "\n");
        for (int g = 0; g < 3; g++) {
            for (int i = 0; i < perGroup; i++) {
                // CellId runs from 1 in row order; with 100 cells per group, the first cell of
                // group 1 gets 101.
                csv.append(g * perGroup + i + 1);
                for (String gene : genes()) {
                    // Genes of the cell's own group get mean 20, every other gene mean 2.
                    csv.append(',').append(poisson(rnd, GROUPS.get(g).contains(gene) ? 20 : 2));
                }
                for (int mean : PROTEIN_MEANS[g]) {
                    csv.append(',').append(poisson(rnd, mean));
                }
                csv.append('\n');
            }
        }
        File file = tmp.newFile("cells.csv");
        Files.write(file.toPath(), csv.toString().getBytes("UTF-8"));
        CSVSample sample = new CSVSample(file);
        // The query names the sample by its file name, so the sample must be in the workspace.
        Workspace.getCurrent().addSample(sample);
        return sample;
    }

    /** The statics the OK of the standard or the multimodal dialog sets. */
    private static void options(boolean multimodal, boolean tsne, int perplexity, String classifier) {
        // Chained assignments: both standard flags get one value, and the multimodal, WNN and UMAP
        // flags its opposite.
        Seurat.stdPipeFlag = Seurat.StandardPipeline = !multimodal;
        Seurat.multiModalFlag = Seurat.runWeightedNearestNeighbors = Seurat.runUMAP = multimodal;
        // Proteins only for multimodal runs; a new list each time, so no test sees another's.
        Seurat.adtParameterNames = new ArrayList<>(multimodal ? PROTEINS : Collections.emptyList());
        Seurat.runTSNE = tsne;
        Seurat.tSNE_Perplexity = perplexity;
        Seurat.selectedClassifier = classifier;
        // All other switches off and both QC fractions zero, so only the arguments vary between
        // runs.
        Seurat.runQC = Seurat.librarySizeFilter = Seurat.scTransform = Seurat.frunBatchCorrection = Seurat.fShowOutput = false;
        Seurat.geneFilterCellPercentDouble = Seurat.cellFilterGenePercentDouble = 0;
        Seurat.logNormalizeData = true;
        // Resolution 0.3 for multimodal, 0.5 for standard.
        Seurat.resolution = multimodal ? 0.3 : 0.5;
        Seurat.deMethod = "wilcox";
    }

    /** Arms the plug-in, exports as the host does and runs it; messages shown are kept and OK'd. */
    private ExternalAlgorithmResults run(Seurat seurat, CSVSample sample, List<String> parameters) throws Exception {
        SElement query = HostState.query(sample.getShortFilename());
        File out = new File(tmp.getRoot(), seurat.getName());
        out.mkdirs();
        seurat.runAgain = true;
        seurat.getParameters().clear();
        seurat.getParameters().addAll(parameters);
        File export = new File(out, "cells.ExtNode.csv");
        // The LinkedHashSet drops repeated names but keeps their order, so each column is written
        // once.
        sample.writeCSV(export, new ArrayList<>(new LinkedHashSet<>(seurat.getParameters())));

        // invokeAlgorithm runs in the background so this thread can answer any message it shows.
        Future<ExternalAlgorithmResults> call = SwingDriver.inBackground(() -> seurat.invokeAlgorithm(query, export, out));
        // Up to four minutes for R.
        long end = System.currentTimeMillis() + 240_000;
        while (!call.isDone() && System.currentTimeMillis() < end) {
            // Any showing dialog is taken as a message: its text is kept and OK pressed so the run
            // can go on.
            if (Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())) {
                messages.add("" + SwingDriver.await(JOptionPane.class, p -> true).getMessage());
                SwingDriver.press("OK");
            }
            SwingDriver.sleep(200);
        }
        // By now the call is done or the four minutes are over; five more seconds bound the wait
        // for its result.
        return call.get(5, TimeUnit.SECONDS);
    }

    /** The cluster each group's cells share; fails when a group is split or two groups share one. */
    private static List<Integer> groupClusters(List<String> column, int perGroup) {
        List<Integer> clusters = new ArrayList<>();
        for (int g = 0; g < 3; g++) {
            // Rows are in group order, so group g is rows g*perGroup up to (g+1)*perGroup - 1.
            List<String> cells = column.subList(g * perGroup, (g + 1) * perGroup);
            // Every cell of a group must share one cluster.
            assertEquals("group " + g, 1, new HashSet<>(cells).size());
            clusters.add((int) Double.parseDouble(cells.get(0)));
        }
        // Sorted, the three clusters must be exactly 1, 2 and 3: distinct and numbered from 1.
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(new TreeSet<>(clusters)));
        return clusters;
    }

    /** Names of the cluster gate's children by the cluster number inside their range. */
    private static Map<Integer, String> clusterGates(String gatingML, String id) throws Exception {
        // Parses the Gating-ML text and takes every rectangle gate.
        NodeList gates = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(gatingML.getBytes("UTF-8"))).getElementsByTagName("gating:RectangleGate");
        Map<Integer, String> byCluster = new HashMap<>();
        for (int i = 0; i < gates.getLength(); i++) {
            Element gate = (Element) gates.item(i);
            Element dim = (Element) gate.getElementsByTagName("gating:dimension").item(0);
            Element par = (Element) dim.getElementsByTagName("data-type:fcs-dimension").item(0);
            // Each gate, parent or child, must gate on this run's cluster parameter.
            assertEquals("Seurat_Clusters_" + id, par.getAttribute("data-type:name"));
            if (gate.getAttribute("gating:parent_id").equals("SeuratClusters" + id)) {
                // Ceiling of the minimum gives the cluster, e.g. a minimum of 1.7 gives 2.
                byCluster.put((int) Math.ceil(Double.parseDouble(dim.getAttribute("gating:min"))), gate.getAttribute("gating:id"));
            }
        }
        return byCluster;
    }

    private static List<String> imageNames(ExternalAlgorithmResults results) {
        // Only URLs of files that exist count, as bare names for comparing.
        return results.getImageURLs().stream().map(u -> new File(u.getPath())).filter(File::isFile)
                .map(File::getName).collect(Collectors.toList());
    }

    @Test
    public void standardPipelineHandsOverClustersGatesAndImages() throws Exception {
        FJApplication.getInstance().setAppName("Desktop host");
        CSVSample sample = addSample(100);
        Seurat seurat = new Seurat();
        String id = seurat.getName().replace("Seurat_ID_", "");
        // Standard pipeline, no tSNE, huPBMC classifier.
        options(false, false, 10, "huPBMC");
        ExternalAlgorithmResults results = run(seurat, sample, genes());

        assertEquals(Collections.emptyList(), messages);
        // A successful run returns a null workspace string; a failed one returns "Failed".
        assertNull(results.getWorkspaceString());
        // In this mode the clusters are read from the results CSV, not from the sample's columns.
        List<Integer> clusters = groupClusters(new CSVSample(results.getCSVFile()).getColumn("Seurat_Clusters_" + id), 100);
        Map<Integer, String> gates = clusterGates(results.getGatingML(), id);
        assertEquals(3, gates.size());
        // Each group's cluster gate is named for its cell type: the T cell group CD4_T, the B cell
        // group B_cell, the monocyte group CD14_Mono.
        assertEquals(Arrays.asList("CD4_T", "B_cell", "CD14_Mono"), clusters.stream().map(gates::get).collect(Collectors.toList()));
        assertTrue(imageNames(results).containsAll(Arrays.asList("ClusterHeatmap_" + id + ".png", "CellTypeHeatmap_" + id + ".png")));
    }

    @Test
    public void multimodalInSeqGeqMergesColumnsAndHandsOverGeneSetsAndImages() throws Exception {
        FJApplication.getInstance().setAppName("SeqGeq");
        CSVSample sample = addSample(100);
        Seurat seurat = new Seurat();
        String id = seurat.getName().replace("Seurat_ID_", "");
        // Multimodal with the proteins, no classifier.
        options(true, false, 10, "None");
        List<String> parameters = genes();
        parameters.addAll(PROTEINS);
        // CellId last, in the order the multimodal OK under "SeqGeq" produces.
        parameters.add("CellId");
        ExternalAlgorithmResults results = run(seurat, sample, parameters);

        assertEquals(Collections.emptyList(), messages);
        assertNull(results.getWorkspaceString());
        // Here the results are added to the sample itself, each parameter name suffixed with the
        // run ID.
        assertTrue(sample.getParameterNames().containsAll(Arrays.asList(
                "PC_1_" + id, "wnnUMAP_X_" + id, "wnnUMAP_Y_" + id, "Seurat_Clusters_" + id)));
        List<Integer> clusters = groupClusters(sample.getColumn("Seurat_Clusters_" + id), 100);
        assertEquals(3, clusterGates(results.getGatingML(), id).size());
        // One collection of up- and one of down-regulated genes, each with a set a cluster.
        List<ParameterSetCollection> collections = ((SeqGeqExternalAlgorithmResults) results).getParameterSetCollections();
        assertEquals(Arrays.asList("Up-Regulated ParameterSets in Seurat " + id, "Down-Regulated ParameterSets in Seurat " + id),
                collections.stream().map(ParameterSetCollection::getName).collect(Collectors.toList()));
        Map<String, List<String>> up = new HashMap<>();
        for (ParameterSet set : collections.get(0).getParameterSets()) {
            up.put(set.getName(), set.getParameterNames());
        }
        for (int g = 0; g < 3; g++) {
            // Group g's first marker must be up-regulated in the cluster that group got, e.g. CD3E
            // in the T cell group's cluster.
            assertTrue(up.get("Up_in_Cluster_" + clusters.get(g) + "_" + id).contains(GROUPS.get(g).get(0)));
        }
        assertEquals(3, up.size());
        assertEquals(3, collections.get(1).getParameterSets().size());
        assertTrue(imageNames(results).containsAll(Arrays.asList("Plot1_Umap_Comparisons_" + id + ".png",
                "Plot2_Modality_Weights_ViolinPlot_" + id + ".png", "RNAHeatmap_" + id + ".png", "ADTHeatmap_" + id + ".png")));
    }

    @Test
    public void failingRunIsReportedFailedWithErrTxt() throws Exception {
        FJApplication.getInstance().setAppName("Desktop host");
        CSVSample sample = addSample(10);
        Seurat seurat = new Seurat();
        // Perplexity 1000 on only 30 cells is expected to make R stop with a perplexity error.
        options(false, true, 1000, "None");
        ExternalAlgorithmResults results = run(seurat, sample, genes());

        assertEquals(1, messages.size());
        // Exactly one message, the failure notice.
        assertTrue(messages.get(0), messages.get(0).startsWith("Something went wrong"));
        assertEquals("Failed", results.getWorkspaceString());
        assertNull(results.getCSVFile());
        // err.txt sits in a folder named cells.R inside the output folder.
        File err = new File(tmp.getRoot(), seurat.getName() + "/cells.R/err.txt");
        // Matching erplexity covers both Perplexity and perplexity.
        assertTrue(new String(Files.readAllBytes(err.toPath())).contains("erplexity"));
    }

    @Test
    public void runWithoutACellTypeDictionaryGatesOnlyTheClustersParent() throws Exception {
        System.setProperty("fj.r.command", "true"); // the outputs are written here; R is not run
        try {
            CSVSample sample = addSample(2);
            Seurat seurat = new Seurat();
            String id = seurat.getName().replace("Seurat_ID_", "");
            options(false, false, 10, "None");
            File out = new File(tmp.getRoot(), seurat.getName());
            out.mkdirs();
            // The outputs are written before the run: an estimated k of 3, a cluster column for
            // six cells, and an empty fin.tsv.
            Files.write(new File(out, "Estimated_k_" + id).toPath(), "3\n".getBytes());
            Files.write(new File(out, "PCA_tSNE_Clustering_" + id + ".R").toPath(),
                    ("Seurat_Clusters_" + id + "\n1\n1\n2\n2\n3\n3\n").getBytes());
            Files.write(new File(out, "fin.tsv").toPath(), new byte[0]);
            ExternalAlgorithmResults results = run(seurat, sample, genes());

            assertEquals(Collections.emptyList(), messages);
            assertNull(results.getWorkspaceString());
            // The clusters' parent gate is there, but without a dictionary it gets no child gates.
            assertTrue(results.getGatingML().contains("\"SeuratClusters" + id + "\""));
            assertEquals(Collections.emptyMap(), clusterGates(results.getGatingML(), id));
        } finally {
            System.clearProperty("fj.r.command");
        }
    }

    /** The filled template and the value of each "name <- value" line in it. */
    private static Map<String, String> script(boolean multimodal, String classifier, boolean qc, double genePct, double cellPct) {
        // options sets the rest; the QC arguments then override its QC defaults.
        options(multimodal, false, 10, classifier);
        Seurat.runQC = qc;
        Seurat.geneFilterCellPercentDouble = genePct;
        Seurat.cellFilterGenePercentDouble = cellPct;
        StringWriter writer = new StringWriter();
        // The second protein name holds a quote and a backslash, to check how adt_names escapes
        // them.
        new SeuratRFlowCalc().createAlgScript(new File("/data/cells.ExtNode.csv"), "cells", genes(),
                Arrays.asList("CD3", "a\"b\\c"), new HashMap<>(), new File("/out"), writer, "ABCD", qc, false);
        Map<String, String> values = new HashMap<>();
        // The whole script is kept under the empty key.
        values.put("", writer.toString());
        // Captures the name and value of each name <- value line; putIfAbsent keeps the first
        // assignment of each name.
        Matcher m = Pattern.compile("(?m)^\\s*(\\w+)\\s*<-\\s*(.*?)\\s*$").matcher(writer.toString());
        while (m.find()) {
            values.putIfAbsent(m.group(1), m.group(2));
        }
        return values;
    }

    @Test
    public void templatePlaceholdersFollowTheirRules() {
        // Fractions are written with a point whatever the locale.
        Locale.setDefault(Locale.GERMANY);
        FJApplication.getInstance().setAppName("SeqGeq");
        // Any SG_ or FJ_ word, ADT_PARAMS_LIST or RUN_CLASSIFIER counts as an unfilled
        // placeholder.
        Pattern placeholder = Pattern.compile("\\b(SG|FJ)_[A-Z_]+\\b|\\bADT_PARAMS_LIST\\b|\\bRUN_CLASSIFIER\\b");

        Map<String, String> mm = script(true, "huPBMC", true, 12.5, 66.666666);
        assertFalse(mm.get(""), placeholder.matcher(mm.get("")).find());
        assertEquals("TRUE", mm.get("gene_qc"));
        // 12.5 percent is written as the fraction 0.12500 with five decimals and a point, even
        // under the German locale.
        assertEquals("num(\"0.12500\")", mm.get("min_gene"));
        assertEquals("TRUE", mm.get("cell_qc"));
        // 66.666666 percent becomes 0.66667.
        assertEquals("num(\"0.66667\")", mm.get("min_cell"));
        // In R's string each quote and each backslash of the name is preceded by a backslash.
        assertEquals("c(\"CD3\",\"a\\\"b\\\\c\")", mm.get("adt_names"));
        assertEquals("TRUE", mm.get("classify"));
        assertEquals("\"huPBMC\"", mm.get("model_name"));

        // Standard, no model, QC off: no QC whatever the fractions, no proteins.
        Map<String, String> std = script(false, "None", false, 12.5, 66.666666);
        assertEquals("FALSE", std.get("classify"));
        assertEquals("FALSE", std.get("gene_qc"));
        // With QC off the gene fraction is written as 0.
        assertEquals("num(\"0\")", std.get("min_gene"));
        assertEquals("FALSE", std.get("cell_qc"));
        assertEquals("c()", std.get("adt_names"));
        Map<String, String> stdQc = script(false, "None", true, 0, 66.666666);
        // QC on with a zero gene fraction: the gene filter stays off while the cell filter gets
        // 0.66667.
        assertEquals("FALSE", stdQc.get("gene_qc"));
        assertEquals("num(\"0.66667\")", stdQc.get("min_cell"));
        // The model name is the only placeholder left, and R reads it only with a model.
        Matcher left = placeholder.matcher(std.get(""));
        while (left.find()) {
            // Each leftover must be SG_MODEL; the loop also passes when none is left.
            assertEquals("SG_MODEL", left.group());
        }
    }
}
