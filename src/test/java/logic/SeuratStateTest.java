/*
 * Tests two plug-in classes, Seurat and LoadSeurat, under a TemporaryFolder rule and a HostState
 * rule. One test saves Seurat's settings to an SElement, overwrites them, and checks that
 * setElement restores them. One runs the blocking options dialog on a background thread and clicks
 * through it with SwingDriver. One packs the compiled classes into a jar and loads LoadSeurat from
 * that jar, to check that WaitWin finds its icon there.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeuratStateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public HostState host = new HostState();

    @Test
    public void savedElementRestoresPipelineResolutionAndParameters() {
        Seurat saved = new Seurat();
        saved.runAgain = true;
        saved.getParameters().addAll(Arrays.asList("G1", "CD3"));
        Seurat.StandardPipeline = false;
        Seurat.resolution = 1.7;
        // The first getElement also starts removePInode in the background; without a query
        // element it ends at once with an exception of its own.
        SElement element = saved.getElement();
        // StandardPipeline and resolution are static, so they are overwritten here; the assertions
        // after setElement then prove the values came from the element rather than from what was
        // left behind.
        Seurat.StandardPipeline = true;
        Seurat.resolution = 0.5;

        Seurat restored = new Seurat();
        assertEquals(ExportFileTypes.NONE, restored.useExportFileType());
        restored.setElement(element);
        assertFalse(Seurat.StandardPipeline);
        assertEquals(1.7, Seurat.resolution, 0);
        assertEquals(Arrays.asList("G1", "CD3"), restored.getParameters());
    }

    @Test
    public void standardDialogOkExportsOnlyTheSelectedFeatures() throws Exception {
        File csv = tmp.newFile("cells.csv");
        Files.write(csv.toPath(), "G1,G2,G3,CD3\n1,2,3,4\n5,6,7,8\n".getBytes());
        Workspace.getCurrent().addSample(new CSVSample(csv));
        SElement query = HostState.query(csv.getName());

        Seurat seurat = new Seurat();
        List<String> names = Arrays.asList("G1", "G2", "G3", "CD3");
        // promptForOptions blocks until its dialog closes, so it runs on another thread while this
        // thread presses the dialog's buttons.
        Future<Boolean> ok = SwingDriver.inBackground(() -> seurat.promptForOptions(query, new ArrayList<>(names)));
        SwingDriver.press("Seurat Pipeline");
        // Waits until the list holds all four names, so the selection below is made on the filled
        // list.
        JList<?> list = SwingDriver.await(JList.class, l -> l.getModel().getSize() == names.size());
        // Indices 1 and 3 of G1, G2, G3, CD3 are G2 and CD3, which the assertion below expects.
        SwingDriver.onEdt(() -> list.setSelectedIndices(new int[] {1, 3}));
        SwingDriver.press("OK");
        assertTrue(ok.get(30, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("G2", "CD3"), seurat.getParameters());
    }

    @Test
    public void waitingWindowFindsItsIconInTheJar() throws Exception {
        // The directory or jar that LoadSeurat was compiled into; the jar is built from every
        // regular file under it.
        Path classes = Paths.get(LoadSeurat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = tmp.newFile("plugin.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                Stream<Path> walk = Files.walk(classes)) {
            for (Path p : walk.filter(Files::isRegularFile).toArray(Path[]::new)) {
                // Jar entry names always use '/', whatever the platform's separator.
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
            }
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Paths.get(entry).toAbsolutePath();
            // The classes entry is swapped for the new jar; every other class path entry stays as
            // it is.
            urls.add((p.equals(classes) ? jar.toPath() : p).toUri().toURL());
        }
        // Fails if the classes location was not on the class path, since the jar would then never
        // be searched.
        assertTrue(urls.contains(jar.toURI().toURL()));

        // With the platform loader as parent, logic.LoadSeurat is found through these URLs, so it
        // comes from the jar. It is therefore a different class from the test's, which is why it
        // is reached by reflection.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Object plugin = loader.loadClass("logic.LoadSeurat").getConstructor().newInstance();
            JFrame frame = (JFrame) plugin.getClass().getMethod("WaitWin").invoke(plugin);
            try {
                assertNotNull(((JLabel) frame.getContentPane().getComponent(0)).getIcon());
            } finally {
                SwingDriver.onEdt(frame::dispose);
            }
        }
    }
}
