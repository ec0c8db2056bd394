/*
 * End-to-end tests of the Seurat loader plug-in: a saved Seurat object is picked in a file
 * chooser, a classifier model is chosen, and R turns the object into a new sample in the
 * workspace. Each test runs getServerUrl in the background and drives the chooser and the model
 * dialog through SwingDriver. One test builds a small object with three planted cell groups by
 * running Rscript, then polls the workspace until the sample appears or the script leaves err.txt.
 * The others check that cancelling creates nothing and, with fj.r.command set so R is not run,
 * inspect how the written script escapes paths. tearDown resets the loader's static status,
 * disposes windows and ends any file manager the run opened.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.gui.swing.FJComboBox;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadSeuratTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Workspace.setCurrent(new Workspace());
    }

    @After
    public void tearDown() throws Exception {
        // Disposing every window first means the next test's searches for choosers and combo boxes
        // start with none of this test's left over.
        SwingDriver.onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        // Desktop.open started a file manager on the work folder: end it (only ours, by its path).
        String root = tmp.getRoot().getPath();
        boolean opened;
        // Only a run that wrote SeqGeq_imports somewhere under the temp root is treated as having
        // opened a folder; otherwise no process is searched.
        try (Stream<Path> files = Files.walk(tmp.getRoot().toPath())) {
            opened = files.anyMatch(p -> p.endsWith("SeqGeq_imports"));
        }
        // Searches 30 times, 100 ms apart (about three seconds), ending only processes of that
        // file manager whose command line holds the temp root, and waits up to five seconds for
        // each to exit.
        for (int i = 0; opened && i < 30; i++, SwingDriver.sleep(100)) {
            ProcessHandle.allProcesses()
                    .filter(p -> p.info().command().orElse("").contains("pcmanfm")
                            && p.info().commandLine().orElse("").contains(root))
                    .forEach(p -> { p.destroy(); p.onExit().completeOnTimeout(p, 5, TimeUnit.SECONDS).join(); });
        }
        Workspace.setCurrent(new Workspace());
        // status and done are statics of the loader, so without this reset one test's run state
        // would carry into the next.
        LoadSeuratRCalc.status = "Ready";
        LoadSeuratRCalc.done = false;
        // Clears the R command override that the script test sets.
        System.clearProperty("fj.r.command");
    }

    /** Picks the file in the chooser (null: cancels it). */
    private static void choose(File rda) {
        // c -> true takes the first chooser found.
        JFileChooser chooser = SwingDriver.await(JFileChooser.class, c -> true);
        SwingDriver.onEdt(() -> {
            if (rda == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(rda);
                chooser.approveSelection();
            }
        });
    }

    @Test
    public void loadsTheCellsOfASeuratObjectAsASample() throws Exception {
        // The folder and file names hold spaces and a comma, so the loader's path handling is
        // exercised end to end.
        File dir = tmp.newFolder("run 1");
        File rda = new File(dir, "pbmc, small.rda");
        File maker = tmp.newFile("make.R");
        // Makes 20 genes by 150 cells of Poisson(1) counts; the loop adds 20 to genes 1-3 in cells
        // 1-50, genes 4-6 in cells 51-100 and genes 7-9 in cells 101-150, so each third of the
        // cells is high in T cell, B cell or monocyte markers. The object is normalized, clustered
        // at resolution 0.3 and embedded with UMAP, then saved to the path given as the first
        // argument.
        Files.writeString(maker.toPath(), String.join("\n",
                "suppressPackageStartupMessages(library(Seurat)); set.seed(1)",
                "g <- c('CD3E','CD3D','IL7R','MS4A1','CD79A','CD19','CD14','LYZ','S100A8', paste0('G', 1:11))",
                "m <- matrix(rpois(3000, 1), 20, 150, dimnames = list(g, paste0('c', 1:150)))",
                "for (i in 1:3) m[3 * i - 2:0, 50 * i - 49:0] <- m[3 * i - 2:0, 50 * i - 49:0] + 20",
                "obj <- NormalizeData(CreateSeuratObject(as(m, 'dgCMatrix')), verbose = FALSE)",
                "obj <- RunPCA(ScaleData(obj, features = g, verbose = FALSE), features = g, npcs = 5, verbose = FALSE)",
                "obj <- FindClusters(FindNeighbors(obj, dims = 1:5, verbose = FALSE), resolution = 0.3, verbose = FALSE)",
                "obj <- RunUMAP(obj, dims = 1:5, verbose = FALSE)",
                "save(obj, file = commandArgs(TRUE)[1])"));
        Process r = new ProcessBuilder("Rscript", maker.getPath(), rda.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Rscript must finish within two minutes and exit with 0; otherwise there is no object for
        // the loader.
        assertTrue(r.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, r.exitValue());

        // getServerUrl shows the chooser and the model dialog, so it runs in the background while
        // this thread drives them.
        Future<String> url = SwingDriver.inBackground(() -> new LoadSeurat().getServerUrl());
        choose(rda);
        FJComboBox model = SwingDriver.await(FJComboBox.class, c -> "ParameterComboBox".equals(c.getName()));
        SwingDriver.onEdt(() -> model.setSelectedItem("huPBMC"));
        SwingDriver.press("OK");
        // getServerUrl has returned, but the sample is expected only later, hence the polling
        // below.
        url.get(30, TimeUnit.SECONDS);

        long end = System.currentTimeMillis() + 120_000;
        List<File> err = new ArrayList<>(); // the script writes err.txt when it fails
        // Stops at the first of: a sample appears, two minutes pass, or a work folder holds
        // err.txt.
        while (Workspace.getCurrent().getSamples().isEmpty() && System.currentTimeMillis() < end && err.isEmpty()) {
            SwingDriver.sleep(200);
            // Only work folders whose names start with SeuratLoader_WD_ and that hold err.txt are
            // collected.
            for (File w : dir.listFiles((d, n) -> n.startsWith("SeuratLoader_WD_") && new File(d, n + "/err.txt").exists())) {
                err.add(new File(w, "err.txt"));
            }
        }
        // When R failed, the assertion message carries the text of its err.txt.
        assertTrue("R failed: " + (err.isEmpty() ? "" : Files.readString(err.get(0).toPath())), err.isEmpty());
        List<Sample> samples = Workspace.getCurrent().getSamples();
        assertEquals(1, samples.size());
        Sample sample = samples.get(0);
        // 150 rows, one per cell of the matrix.
        assertEquals(150, sample.getNumRows());
        assertTrue(sample.getParameterNames().containsAll(Arrays.asList("CD3E", "MS4A1", "CD14", "G11", "Seurat_Cluster")));
        // Every window must be hidden by the time the sample is in the workspace.
        for (Window w : Window.getWindows()) {
            assertFalse("window left open: " + w, w.isShowing());
        }

        File[] work = dir.listFiles((d, n) -> n.startsWith("SeuratLoader_WD_"));
        assertEquals(1, work.length);
        // CellType_Dict.csv is a header line, then lines of label,cluster; the map turns each
        // cluster number into its label.
        List<String> dict = Files.readAllLines(new File(work[0], "SeqGeq_imports/CellType_Dict.csv").toPath());
        Map<Integer, String> typeOf = new HashMap<>();
        for (String line : dict.subList(1, dict.size())) {
            String[] f = line.split(",");
            typeOf.put(Integer.valueOf(f[1]), f[0]);
        }
        // Three clusters, one per planted group.
        assertEquals(3, typeOf.size());
        // Each planted group (cells 1-50, 51-100, 101-150) is one cluster labeled by its markers.
        String[] planted = {"T cells", "B cells", "CD14 Monocytes"};
        List<String> ids = sample.getColumn("CellId");
        List<String> clusters = sample.getColumn("Seurat_Cluster");
        for (int i = 0; i < 150; i++) {
            int cluster = (int) Double.parseDouble(clusters.get(i));
            // CellId 1-50 maps to group 0, 51-100 to 1 and 101-150 to 2; e.g. id 51 gives (51 - 1)
            // / 50 = 1.
            int group = ((int) Double.parseDouble(ids.get(i)) - 1) / 50;
            assertTrue(cluster >= 1 && cluster <= 3);
            // The label must end with the planted type name, so any prefix before it is allowed.
            assertTrue(typeOf.get(cluster), typeOf.get(cluster).endsWith(planted[group]));
        }
    }

    @Test
    public void cancellingTheChooserOrTheDialogLoadsNothing() throws Exception {
        // An empty file: this test never gets as far as running R.
        File rda = tmp.newFile("obj.rda");
        LoadSeurat plugin = new LoadSeurat();

        Future<String> url = SwingDriver.inBackground(plugin::getServerUrl);
        // After the chooser is cancelled, one OK press closes the dialog that follows, and
        // getServerUrl returns.
        choose(null);
        SwingDriver.press("OK");
        url.get(30, TimeUnit.SECONDS);

        // After a cancel the next call opens the chooser again.
        url = SwingDriver.inBackground(plugin::getServerUrl);
        choose(rda);
        SwingDriver.await(FJComboBox.class, c -> true);
        SwingDriver.press("Cancel");
        url.get(30, TimeUnit.SECONDS);

        assertTrue(Workspace.getCurrent().getSamples().isEmpty());
        assertEquals(Arrays.asList("obj.rda"), Arrays.asList(tmp.getRoot().list())); // no work folder
    }

    @Test
    public void theScriptGetsTheSanitizedFileAndUnescapedWorkFolder() throws Exception {
        System.setProperty("fj.r.command", "true"); // the written script is checked, not run
        // Each folder name holds a space, and the input folder also holds : * ? | " \, which
        // fixFileName and sanitize treat differently.
        File in = tmp.newFolder("in put:*?|\"\\");
        File out = tmp.newFolder("out put");
        File rda = new File(in, "a b,<>&\".rda");

        // Run ID 1 and sampleName end up in the script text checked below.
        File csv = new LoadSeuratRCalc().runCalc(rda, "sampleName", "huPBMC", ".LoadSeurat.csv.viDF.RData",
                new HashMap<>(), new HashMap<>(), out.getPath(), 1L, new ArrayList<>());

        String root = tmp.getRoot().getPath();
        // fixFileName flattens the folder of the .rda into one name: space / \ : * ? " | become _.
        assertEquals(root.replace('/', '_') + "_in_put______.SeuratLoader.csv", csv.getName());
        File[] scripts = out.listFiles((d, n) -> n.startsWith("RScript.SeuratLoader.") && n.endsWith(".R"));
        assertEquals(1, scripts.length);
        String script = Files.readString(scripts[0].toPath());
        // sanitize: spaces escaped with \, and , < > & " become _.
        assertTrue(script, script.contains("r\"---(" + root + "/in\\ put:*?|_\\/a\\ b_____.rda)---\""));
        assertTrue(script, script.contains("r\"---(" + out.getPath() + ")---\""));
        assertTrue(script, script.contains("r\"---(huPBMC)---\""));
        // The apply-on file is not in the output folder, so the script gets NONE.
        assertTrue(script, script.contains("\"Loading\", r\"---(sampleName)---\"") && script.contains("\"at\", r\"---(1)---\"")
                && script.contains("r\"---(NONE)---\""));
        // None of the template's placeholders may remain in the written script.
        for (String token : new String[]{"IS_WINDOWS", "SG_ROBJ", "SG_OUTPUT_DIR", "SG_MODEL", "FJ_APPLY_ON",
                "FJ_SAMPLE_NAME", "SG_RUNID", "FJ_OVERLAY_PLOTS"}) {
            assertFalse(token, script.contains(token));
        }
    }
}
