// The host's part, as a short example on the stand-in: it loads a plug-in by class name and
// drives it in the host's order. It is not the host application, which can't be had here.
package host;

import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.PopModelList;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.core.nodes.templating.ExternalPopNode;
import com.treestar.layout.presentation.Fig;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.core.WorkspacePluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: ExampleHost APPLICATION_NAME PLUGIN_CLASS [SAMPLE.csv]. A population plug-in runs on
 * the CSV sample (a header of parameter names, a row per cell); a workspace plug-in is started
 * with getServerUrl(). Then it prints what the workspace holds.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ExampleHost APPLICATION_NAME PLUGIN_CLASS [SAMPLE.csv]");
            System.exit(2);
        }
        FJApplication.getInstance().setAppName(args[0]);
        Object plugin = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        Workspace workspace = Workspace.getCurrent();
        if (plugin instanceof PopulationPluginInterface) {
            CSVSample sample = new CSVSample(new File(args[2]).getAbsoluteFile());
            workspace.addSample(sample);
            runPopulationPlugin((PopulationPluginInterface) plugin, sample, new File(args[2]).getAbsoluteFile().getParentFile());
        } else {
            runWorkspacePlugin((WorkspacePluginInterface) plugin);
        }
        print(workspace);
        System.exit(0);
    }

    static void runPopulationPlugin(PopulationPluginInterface plugin, Sample sample, File dataFolder) throws Exception {
        SElement query = new SElement("PopulationPluginQuery");
        SElement fcmlQuery = new SElement(FJPluginHelper.FCML_QUERY);
        fcmlQuery.setString("sample", sample.getShortFilename());
        query.addContent(fcmlQuery);

        String name = plugin.getName();
        if (!plugin.promptForOptions(query, sample.getParameterNames())) {
            System.out.println("== " + name + ": cancelled");
            return;
        }
        File outputFolder = new File(dataFolder, name);
        outputFolder.mkdirs();
        File export = new File(outputFolder, sample.getShortFilename().replaceFirst("\\.csv$", "") + ".ExtNode.csv");
        if (plugin.useExportFileType() == ExportFileTypes.CSV_PIR_SCALE) {
            sample.writeCSV(export, new ArrayList<>(new LinkedHashSet<>(plugin.getParameters())));
        }
        ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, export, outputFolder);
        PopNode parent = sample.getSampleNode();
        ExternalPopNode pluginNode = new ExternalPopNode(name, sample, query);
        parent.addChild(pluginNode);
        apply(results, sample, parent);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        plugin.getElement();
        // Saving may start layout work that ends by removing the plug-in's node.
        while (parent.getActualChildren().contains(pluginNode) && busy(before)) {
            Thread.sleep(200);
        }
        System.out.println("== Saved element of " + name + "\n" + plugin.getElement());
    }

    /** Applies a population plug-in's results as the host does. */
    static void apply(ExternalAlgorithmResults results, Sample sample, PopNode parent) throws Exception {
        System.out.println("== Results: " + (results.getWorkspaceString() == null ? "ok" : results.getWorkspaceString()));
        if (results.getCSVFile() != null) {
            CSVSample derived = new CSVSample(results.getCSVFile());
            for (String p : derived.getParameterNames()) {
                if (sample.getParameter(p) == null) {
                    sample.addDerivedParameter(p, derived.getColumn(p));
                }
            }
        }
        if (results.getGatingML() != null) {
            addGates(results.getGatingML(), sample, parent);
        }
        for (URL image : results.getImageURLs()) {
            System.out.println("image: " + image);
        }
        if (results instanceof SeqGeqExternalAlgorithmResults) {
            for (ParameterSetCollection c : ((SeqGeqExternalAlgorithmResults) results).getParameterSetCollections()) {
                for (ParameterSet set : c.getParameterSets()) {
                    System.out.println("gene set: " + c.getName() + " / " + set.getName() + " " + set.getParameterNames());
                }
            }
        }
    }

    /** Makes each Gating-ML range gate a population: top gates under parent, the others under their parent gate. */
    static void addGates(String gatingML, Sample sample, PopNode parent) throws Exception {
        NodeList gates = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(gatingML.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("gating:RectangleGate");
        Map<String, PopNode> made = new HashMap<>();
        for (int i = 0; i < gates.getLength(); i++) {
            Element gate = (Element) gates.item(i);
            Element dim = (Element) gate.getElementsByTagName("gating:dimension").item(0);
            Element par = (Element) dim.getElementsByTagName("data-type:fcs-dimension").item(0);
            PopNode pop = new PopNode(gate.getAttribute("gating:id"), sample, par.getAttribute("data-type:name"),
                    Double.parseDouble(dim.getAttribute("gating:min")), Double.parseDouble(dim.getAttribute("gating:max")));
            made.put(pop.getName(), pop);
            made.getOrDefault(gate.getAttribute("gating:parent_id"), parent).addChild(pop);
        }
    }

    /** Starts a workspace plug-in and waits for the background work it starts. */
    static void runWorkspacePlugin(WorkspacePluginInterface plugin) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        System.out.println("== " + plugin.getName() + " " + plugin.getVersion() + ": " + plugin.getServerUrl());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && !t.isDaemon() && !t.getName().startsWith("AWT")) {
                t.join(900_000);
            }
        }
    }

    /** Whether a thread started since before is still at work (not idle or ended). */
    static boolean busy(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t) && !t.isDaemon()
                && !t.getName().startsWith("AWT") && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TERMINATED);
    }

    static void print(Workspace workspace) {
        for (Sample s : workspace.getSamples()) {
            System.out.println("== Sample " + s.getShortFilename() + ": " + s.getNumRows() + " rows");
            System.out.println("parameters: " + s.getParameterNames());
            printPopulations(s.getSampleNode(), "");
        }
        for (Layout layout : workspace.getLayoutEditor().getLayouts()) {
            System.out.println("== Layout " + layout.getName());
            for (Fig fig : layout.getFigList()) {
                System.out.print("  " + fig.getElementName() + " at " + fig.getLocation().x + "," + fig.getLocation().y);
                LEChartController chart = fig.getController();
                if (chart != null) {
                    PopModelList models = chart.getModel();
                    List<String> pops = new ArrayList<>();
                    for (int i = 0; i < models.size(); i++) {
                        pops.add(models.getPopModel(i).getNode().getName());
                    }
                    System.out.print(": " + chart.getGraphSpec().getType() + " of " + chart.getGraphSpec().getXAxis().getAxisParameter()
                            + " x " + chart.getGraphSpec().getYAxis().getAxisParameter() + ", populations " + pops);
                }
                System.out.println(fig.getImageURL() != null ? ": " + fig.getImageURL() : "");
            }
        }
    }

    static void printPopulations(PopNode node, String indent) {
        System.out.println(indent + node.getName() + " (" + node.getEventCount() + " events)");
        for (AppNode child : node.getActualChildren()) {
            if (child instanceof PopNode) {
                printPopulations((PopNode) child, indent + "  ");
            }
        }
    }
}
