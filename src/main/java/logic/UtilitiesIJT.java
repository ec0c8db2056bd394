/*
 * Static helpers for a plugin inside the FlowJo or SeqGeq host, in three groups: Swing form
 * builders (HTML tooltips, link labels, GridBag constraints, labelled combo and number fields,
 * parameter pickers), file choosers and a URL launcher, and layout-editor routines that build and
 * restyle plots. Several helpers branch on isSeqGeq(), which reads the host's application name.
 * Under SeqGeq the same call yields a ParameterSelectionPanel or attaches ParameterSet results;
 * elsewhere it yields a plain JList or leaves results alone. The field builders add widgets to the
 * caller's GridBagLayout panel at the row index the caller passes. addFiguresToLE makes a new
 * layout holding one graph; createOverlay and createOverlays drop populations onto its ChartData
 * figures; formatLegend restyles them, with axis names built from Seurat.seuratParam_RunID.
 */
package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.flowjo.lib.parameters.ParameterSetUtil;
import com.treestar.flowjo.application.graphwindow.gatewindow.GateWinController;
import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.flowjo.charting.LEChartController;
import com.treestar.flowjo.core.AxisSpec;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.PopModelList;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.GraphNode;
import com.treestar.flowjo.core.nodes.NodeList;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.engine.EngineManager;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigList;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.explorer.TemplateChangeEvent;
import com.treestar.lib.file.FileChooserRequest;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.file.ui.FJFileChooser;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.dots.DotShape;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.undo.FJUndoManager;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.WindowState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

/**
 * Has no fields, so it keeps no state between calls; each method works only on its arguments and
 * on host singletons such as the workspace layout editor.
 */
public class UtilitiesIJT {

    /**
     * openInChrome uses this to pick between its two launch commands.
     */
    public static boolean isWindows() {
        if (EngineManager.isWindows()) {
            return true;
        }
        return false;
    }

    /**
     * Builds one HTML paragraph for Swing labels and tooltips: s is the font size in pixels and a
     * is a CSS text-align value. t is inserted as is, so any HTML tags inside it are rendered
     * rather than shown as text.
     */
    public static String makeHTMPar(String t, int w, int s, String a, boolean bold) {
        // Example: t "Hi", w 100, s 9, a "left", bold true gives a left-aligned 9px paragraph
        // wrapping "<b>Hi</b>". Swing reads only the last style attribute, so the width is not
        // applied (the dialogs are laid out without it).
        String ret = "<html><p style=\"width: " + w + "px;\" style=\"font-size:" + s + "px; text-align:" + a + "\">";
        if (bold) {
            ret += "<b>";
        }
        ret += t;
        if (bold) {
            ret += "</b>";
        }
        ret += "</p></html>";
        return ret;
    }

    /**
     * Returns true only when the application singleton exists, has a name, and that name contains
     * "seqgeq" in any letter case. Before the singleton exists it returns false, which sends
     * callers down their non-SeqGeq branches.
     */
    public static boolean isSeqGeq() {
        if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
            return true;
        }
        return false;
    }

    /**
     * Builds a label that acts as a hyperlink. It shows the shortened text in dark blue with a
     * hand cursor, and a click hands the full unshortened string to the desktop browser.
     */
    public static FJLabel makeCLink(final String html, FJLabel wrapper) {
        // String.replace removes every occurrence, not only a leading prefix. A string starting
        // with "mailto:" is shown without that prefix, yet the click still uses the full string.
        final String htmlShort = html.replace("https://", "").replace("http://", "").replace("mailto:", "");

        final FJLabel CLink = new FJLabel(htmlShort);
        CLink.setForeground(Color.BLUE.darker());
        CLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        CLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // new URI throws URISyntaxException for strings with spaces or other illegal
                    // characters. That and any browse failure are only printed, so the click then
                    // does nothing visible.
                    Desktop.getDesktop().browse(new URI(html));
                } catch (IOException | URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // While hovered, the text becomes an HTML anchor so it takes on link styling; the
                // label never follows the href itself, only mouseClicked opens it.
                CLink.setText("<html><a href='" + html + "'>" + htmlShort + "</a></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                CLink.setText(htmlShort);
            }
        });
        return CLink;
    }

    /**
     * Starts the URL in an external process and returns without waiting for it. A failure to start
     * the process is printed and otherwise ignored.
     */
    public static void openInChrome(URL url) {

        // Every non-Windows system takes this branch, which runs the macOS-style open command with
        // a fixed application path.
        if (!UtilitiesIJT.isWindows()) {

            Runtime rt = Runtime.getRuntime();
            // Passing an argument array rather than one command string keeps exec from splitting
            // the URL at spaces.
            String[] cmd = new String[]{"/usr/bin/open", "-a", "/Applications/Google Chrome.app", url.toString()};
            try {
                rt.exec(cmd);
            } catch (IOException e) {

                e.printStackTrace();
            }
        } else {
            try {
                // Quoted (with any quote in it encoded), so cmd passes characters such as & on
                // to chrome as part of the URL.
                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", "chrome", "\"" + url.toString().replace("\"", "%22") + "\""});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //general GridBagLayout parameter sugar
    public static GridBagConstraints addGBC(int currGY, int gridX, int width, double x, double y, int fill) {
        // Builds constraints for one cell at column gridX, row currGY, spanning width columns.
        // weightx and weighty share out spare space, and fill takes a GridBagConstraints fill
        // constant. Anchor, insets and gridheight keep their defaults.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridX;
        gbc.gridy = currGY;
        gbc.gridwidth = width;//x span 
        gbc.fill = fill;
        gbc.weightx = x;
        gbc.weighty = y;
        return gbc;
    }

    public static GridBagConstraints addGBC2(int currGY, int gridX, int width, double x, double y, int fill) {
        // Produces exactly the same constraints as addGBC for the same arguments.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridX;
        gbc.gridy = currGY;
        gbc.gridwidth = width;//x span 
        gbc.fill = fill;
        gbc.weightx = x;
        gbc.weighty = y;
        return gbc;
    }

    //returns the last selected parameter name, stripped of its " :: " description
    public static String FJParSetter(JList parList, String parVar) {

        // Every selected entry overwrites parVar in turn, so the result is the last one in
        // selection order, and with nothing selected parVar comes back unchanged. Example: "CD4 ::
        // helper" gives "CD4". An entry that starts with " :: " (index 0) is kept whole, because
        // the test is > 0.
        for (Object obj : parList.getSelectedValuesList()) {
            String parName = "" + obj;
            int parDescIndex = parName.indexOf(" :: ");
            if (parDescIndex > 0) {
                parName = parName.substring(0, parDescIndex);
            }
            parVar = parName;
        }
        return parVar;
    }

    //Creates a standard user input panel for gene or parameter lists 
    public static JPanel universalStdParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int width, int height) {
        // Under SeqGeq it builds a ParameterSelectionPanel on the plugin's parameter-set manager
        // at width by height and preselects parameterNames. Model and list are left untouched
        // then. Elsewhere the names go into model, which must be a DefaultListModel or the cast
        // throws ClassCastException. FJParNamList is then wrapped in a 350 by 150 scroll pane, and
        // width and height are not used.
        JPanel parPane;

        if (isSeqGeq()) {
            ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(el);
            final ParameterSelectionPanel sgParameterNamePanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
            Dimension dim = new Dimension(width, height);
            sgParameterNamePanel.setMaximumSize(dim);
            sgParameterNamePanel.setMinimumSize(dim);
            sgParameterNamePanel.setPreferredSize(dim);
            sgParameterNamePanel.setSelectedParameters(parameterNames);
            sgParameterNamePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The caller's list is emptied under SeqGeq, so the chosen names must be read back
            // from the panel, not from parameterNames. The clear comes after
            // setSelectedParameters; clearing first would leave nothing to preselect.
            parameterNames.clear();
            // place parameter selection panel into its own JPanel
            parPane = new JPanel();
            parPane.add(sgParameterNamePanel);
        } else {
            // Names are appended to whatever the model already holds, so calling twice with the
            // same model lists each name twice.
            for (Object param : parameterNames) {
                ((DefaultListModel) model).addElement(param);
            }
            FJParNamList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            JScrollPane FJpane = new JScrollPane(FJParNamList);
            GuiFactory.setSizes(FJpane, new Dimension(350, 150));
            FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
            parPane = new JPanel();
            parPane.add(FJpane);

        }
        return parPane;
    }

    //Creates a single-selection user input panel for gene or parameter lists 
    public static JPanel universalSingleParamSelector(SElement el, ListModel model, JList FJParNamList, List<String> parameterNames, int Width) {
        // Same shape as universalStdParamSelector, with two differences. Under SeqGeq the panel is
        // in JustParameters mode with all four boolean options off, sized Width by a fixed 100.
        // Elsewhere the list allows one selection at a time in a 300 by 150 scroll pane.
        // parameterNames is likewise cleared under SeqGeq.
        JPanel parPane;
        if (isSeqGeq()) {
            ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(el);
            final ParameterSelectionPanel sgParameterNamePanel = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.JustParameters, false, false, false, false);
            Dimension dim = new Dimension(Width, 100);
            sgParameterNamePanel.setMaximumSize(dim);
            sgParameterNamePanel.setMinimumSize(dim);
            sgParameterNamePanel.setPreferredSize(dim);
            sgParameterNamePanel.setSelectedParameters(parameterNames);
            sgParameterNamePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            parameterNames.clear();
            // place parameter selection panel into its own JPanel
            parPane = new JPanel();
            parPane.add(sgParameterNamePanel);
        } else {
            for (Object param : parameterNames) {
                ((DefaultListModel) model).addElement(param);
            }
            FJParNamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane FJpane = new JScrollPane(FJParNamList);
            GuiFactory.setSizes(FJpane, new Dimension(300, 150));
            FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
            parPane = new JPanel();
            parPane.add(FJpane);
        }
        return parPane;
    }

    /**
     * Adds a right-aligned label and a combo of stArrayList as one HBox in row curGy, column
     * horizontal, with weightx .3. Index 0 is selected up front, so stArrayList must be non-empty;
     * on an empty array setSelectedIndex throws IllegalArgumentException.
     */
    public static JComboBox<String> fjSeListBox(JPanel home, int curGy, String[] stArrayList, String label, String toolTip, int horizontal) {

        FJLabel fjLabel = new FJLabel(label);
        JComboBox<String> fjSeListBox = new JComboBox<>(stArrayList);

        fjSeListBox.setSelectedIndex(0);
        fjSeListBox.setToolTipText(UtilitiesIJT.makeHTMPar(toolTip, 100, 9, "left", false));
        fjLabel.setHorizontalAlignment(JLabel.RIGHT);
        fjLabel.setSize(90, 25);
        GuiFactory.setSizes(fjLabel, new Dimension(100, 25));
        GuiFactory.setSizes(fjSeListBox, new Dimension(400, 25));
        home.add(new HBox(fjLabel, fjSeListBox), UtilitiesIJT.addGBC(curGy, horizontal, 1, .3, 0, GridBagConstraints.BOTH));
        // JComboBox itself implements ActionListener, so here the combo is registered on its own
        // action events.
        fjSeListBox.addActionListener(fjSeListBox);
        return fjSeListBox;
    }

    /**
     * Returns the field so the caller can read the entered value later. The label is sized 50 by
     * 25 and the field 80 by 25, and the tooltip is wrapped by makeHTMPar at size 9.
     */
    public static RangedIntegerTextField fjIntFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip, int min, int max, int defaultValue) {

        FJLabel FJLabel1 = new FJLabel(fieldText);
        RangedIntegerTextField fjFieldBox = new RangedIntegerTextField(min, max);
        fjFieldBox.setValue(defaultValue);
        fjFieldBox.setToolTipText(UtilitiesIJT.makeHTMPar(fieldToolTip, 200, 9, "left", false));
        fjFieldBox.setHorizontalAlignment(JTextField.RIGHT);
        FJLabel1.setHorizontalAlignment(JLabel.RIGHT);
        FJLabel1.setSize(30, 25);
        GuiFactory.setSizes(FJLabel1, new Dimension(50, 25));
        GuiFactory.setSizes(fjFieldBox, new Dimension(80, 25));
        // REMAINDER makes the field box end its row. The field comes before its label here.
        home.add(new HBox(fjFieldBox, FJLabel1), UtilitiesIJT.addGBC(curGy, 0, GridBagConstraints.REMAINDER, 0, 0, GridBagConstraints.NONE));
        return fjFieldBox;
    }

    /**
     * Same placement as fjIntFieldBox, with four differences: a ranged double field formatted by
     * IntlFormatter(4), left-aligned text, both parts at 100 by 25, and the label placed first.
     */
    public static RangedDoubleTextField fjDblFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip, double min, double max, double defaultValue) {

        FJLabel FJLabel1 = new FJLabel(fieldText);
        RangedDoubleTextField fjFieldBox = new RangedDoubleTextField(min, max, new IntlFormatter(4));
        fjFieldBox.setValue(defaultValue);
        fjFieldBox.setToolTipText(UtilitiesIJT.makeHTMPar(fieldToolTip, 200, 9, "left", false));
        fjFieldBox.setHorizontalAlignment(JTextField.LEFT);
        FJLabel1.setHorizontalAlignment(JLabel.RIGHT);
        GuiFactory.setSizes(FJLabel1, new Dimension(100, 25));
        GuiFactory.setSizes(fjFieldBox, new Dimension(100, 25));
        // REMAINDER makes this the last cell in its row. Unlike the integer box, the label comes
        // first.
        home.add(new HBox(FJLabel1, fjFieldBox), UtilitiesIJT.addGBC(curGy, 0, GridBagConstraints.REMAINDER, 0, 0, GridBagConstraints.NONE));
        return fjFieldBox;
    }

    /**
     * Under SeqGeq, each non-null ParameterSet value from paramS goes into psc, and psc is then
     * attached to result. The map keys are not read. result must then be a
     * SeqGeqExternalAlgorithmResults, or the cast throws ClassCastException. Elsewhere nothing
     * changes, and both paths return the same psc.
     */
    public static ParameterSetCollection addGeneSetsToResult(ExternalAlgorithmResults result, Map<String, ParameterSet> paramS, ParameterSetCollection psc) {
        if (isSeqGeq()) {
            for (Map.Entry<String, ParameterSet> entry : paramS.entrySet()) {
                ParameterSet parameterNameList = entry.getValue();
                // Null values are skipped, so the collection may hold fewer sets than the map has
                // entries.
                if (parameterNameList == null) {
                    continue;
                }
                psc.addParameterSet(parameterNameList);

            }
            ((SeqGeqExternalAlgorithmResults) result).addParameterSetCollection(psc);
        } else {
            return psc;
        }
        return psc;
    }

    /**
     * Under SeqGeq, reads one CSV per cluster from outFolder and attaches them as one collection
     * to results. Example: upRdown "Up", kClusters 2 and run ID R read Up_in_Cluster_1_R.csv and
     * Up_in_Cluster_2_R.csv into "Up-Regulated ParameterSets in <pluginShortName> R". Any
     * exception stops the rest, is only printed, and leaves results without the collection.
     */
    public static ExternalAlgorithmResults loadClustGeneSetCol(ExternalAlgorithmResults results, String upRdown, String clustCat, String pluginShortName, int kClusters, File outFolder) {
        if (isSeqGeq()) {

            try {

                // A HashMap does not keep insertion order, so the sets reach psc in hash order of
                // their keys, not in cluster order.
                Map<String, ParameterSet> paramS = new HashMap<>();
                String collectionName = upRdown + "-Regulated ParameterSets in " + pluginShortName + " " + Seurat.seuratParam_RunID;
                ParameterSetCollection psc = new ParameterSetCollection(collectionName);
                int h;
                // With kClusters 0 or less, no file is read and results is returned unchanged.
                if (kClusters > 0) {
                    for (h = 1; h <= kClusters; h++) {

                        File pSet = new File(outFolder + "/" + upRdown + "_in_Cluster_" + h + "_" + Seurat.seuratParam_RunID + ".csv");
                        paramS.put(upRdown + "_in_Cluster_" + h + "_" + Seurat.seuratParam_RunID, (ParameterSet) ParameterSetUtil.importParameterSet(pSet));
                    }
                    addGeneSetsToResult(results, paramS, psc);
                }
                paramS.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Shows a chooser set up from request and returns the chosen files. It returns null on cancel
     * or close, or when showing the dialog from another thread throws. The dialog always runs on
     * the Swing event thread; off that thread, invokeAndWait blocks the caller until it closes.
     */
    public static List<File> browseForFiles(final FileChooserRequest request) {
        final FJFileChooser chooser = new FJFileChooser();
        chooser.setDialogTitle(request.getTitle().lookup());

        // Default to user's home directory
        File directory = null;
        // A local start location that is a file opens its parent folder.
        if (request.startLocation instanceof LocalFile) {
            directory = request.startLocation.getLocalFile();
            if (directory.isFile()) {
                directory = directory.getParentFile();
            }
        }
        // A non-local start, no start at all, or a file with no parent all fall back to the user's
        // home folder.
        if (directory == null) {
            directory = new File(System.getProperty("user.home"));
        }
        chooser.setCurrentDirectory(directory);

        // Default to files and directories
        int mode = JFileChooser.FILES_AND_DIRECTORIES;
        if (request.filesOnly) {
            mode = JFileChooser.FILES_ONLY;
        }
        // directoriesOnly is checked last, so it wins when both flags are set.
        if (request.directoriesOnly) {
            mode = JFileChooser.DIRECTORIES_ONLY;
        }
        chooser.setFileSelectionMode(mode);
        chooser.setMultiSelectionEnabled(request.multiple);

        if (request.approveButton != null) {
            chooser.setApproveButtonText(request.getApproveButton().lookup());
        }

        // For saves with a default name, that name is preselected inside the starting folder.
        if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
            chooser.setSelectedFile(new File(directory, request.defaultFilename));
        }

        int result;
        if (SwingUtilities.isEventDispatchThread()) {
            result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);
        } else {
            // A local int cannot be assigned from inside the anonymous Runnable, so the dialog
            // result is carried out through this final holder.
            final AtomicInteger aResult = new AtomicInteger();
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent));
                    }
                });
                result = aResult.get();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        // Only multi-select open dialogs return the whole selection. A save returns a one-element
        // list even when multiple is set.
        if (request.multiple && !request.saveFile) {
            return Arrays.asList(chooser.getSelectedFiles());
        }
        File file = chooser.getSelectedFile();

        // Only saves call FileUtil.ensureParentExists; opened files are returned just as chosen.
        if (request.saveFile) {
            FileUtil.ensureParentExists(file);
        }
        return Arrays.asList(file);

    }

    /**
     * Single-file form of browseForFiles, with the same setup, the same event-thread handling and
     * the same null-on-cancel rule. Even if request.multiple enables multi-selection,
     * getSelectedFile reports only one file.
     */
    public static File browseForFile(final FileChooserRequest request) {
        final FJFileChooser chooser = new FJFileChooser();
        chooser.setDialogTitle(request.getTitle().lookup());

        // Default to user's home directory
        File directory = null;
        if (request.startLocation instanceof LocalFile) {
            directory = request.startLocation.getLocalFile();
            if (directory.isFile()) {
                directory = directory.getParentFile();
            }
        }
        if (directory == null) {
            directory = new File(System.getProperty("user.home"));
        }
        chooser.setCurrentDirectory(directory);

        // Default to files and directories
        int mode = JFileChooser.FILES_AND_DIRECTORIES;
        if (request.filesOnly) {
            mode = JFileChooser.FILES_ONLY;
        }
        // As in browseForFiles, directoriesOnly overrides filesOnly.
        if (request.directoriesOnly) {
            mode = JFileChooser.DIRECTORIES_ONLY;
        }
        chooser.setFileSelectionMode(mode);
        chooser.setMultiSelectionEnabled(request.multiple);

        if (request.approveButton != null) {
            chooser.setApproveButtonText(request.getApproveButton().lookup());
        }

        if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
            chooser.setSelectedFile(new File(directory, request.defaultFilename));
        }

        int result;
        if (SwingUtilities.isEventDispatchThread()) {
            result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);
        } else {
            final AtomicInteger aResult = new AtomicInteger();
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent));
                    }
                });
                result = aResult.get();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // The file is returned whether or not it exists, so an open dialog may yield a typed name
        // that is not on disk.
        File file = chooser.getSelectedFile();

        if (request.saveFile) {
            FileUtil.ensureParentExists(file);
        }
        return file;
    }

    //adds the sample name as a text box to the current layout
    public static void AnnotationToLayout(String[] parNames, Sample sample, int maxColumns, int reduceRows) throws MalformedURLException {
        // Puts a large bold text box with the sample's short file name near the top left, plus a
        // blank box past the plot grid. Example: 5 parameters, maxColumns 2 and reduceRows 1 give
        // y = ceil(5/2)+2-1 = 4 and x = 2. That puts the blank box at 450*2+20 = 920 by 150*4-50 =
        // 550.
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        // The cast to double keeps the division from truncating: 5/2 is 2.5 and rounds up to 3
        // rows, where int division would give 2.
        int y = (int) Math.ceil((double) parNames.length / maxColumns) + 2 - reduceRows;
        int x = maxColumns;

        int yPos = 40;
        int xPos = 50;
        int xOffset = (450 * x) + 20;
        int yOffset = (150 * y) - 50;
        Layout curLayout = layoutEditor.getCurLayout();

        String sampleName = sample.getShortFilename();

        // Both boxes are created at the computed offset; the name box is moved to 50,40 by
        // setPosition below.
        FigStyledText nameTextBox = FigFactory.makeFigFjmlText(xOffset, yOffset, 200, 100, curLayout.getEditor(), sampleName);
        nameTextBox.setFont(Font.decode("Verdana-bold"));
        nameTextBox.setFontSize(24);
        nameTextBox.removeSampleRefs(sample);
        nameTextBox.sampleChanged(sample);
        nameTextBox.setFontColor(new Color(93, 93, 105, 234));

        FigStyledText emptyTextBox = FigFactory.makeFigFjmlText(xOffset, yOffset, 200, 100, curLayout.getEditor(), "  ");

        WindowState winState02 = new WindowState();
        WindowState winState = new WindowState();
        winState.setSize(new Dimension(50, 50));
        nameTextBox.setPosition(winState02, new Point(xPos, yPos));
        emptyTextBox.setPosition(winState, new Point(xOffset, yOffset));

        nameTextBox.setDisplayed(true);
        emptyTextBox.setDisplayed(true);

        layoutEditor.getEditor().addFig(nameTextBox);
        layoutEditor.getEditor().addFig(emptyTextBox);
        // The name box is dropped at 200,100 while its position was set to 50,40, and the blank
        // box is dropped at its own offset.
        layoutEditor.receiveDrop(new Point(200, 100), nameTextBox, null, null);
        layoutEditor.receiveDrop(new Point(xOffset, yOffset), emptyTextBox, null, null);
        // Fired once, after both figures have been added and dropped.
        layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor, curLayout));

    }

    /**
     * For each ChartData figure in the current layout, drops each child population gated on
     * catParName onto it in turn. It restyles each overlay and sets the chart axes from the first
     * two entries of derParNameX. Legend figures get a white line color. Fixed sleeps, 1.5 s at
     * the start and about 1.1 s per population, block the calling thread.
     */
    public static void createOverlays(ArrayList<String> derParNameX, Sample sample, AppNode appNode, String layoutName, int maxColumns, boolean addRows, String catParName, SElement sElement, boolean noDR, boolean selUmap) throws MalformedURLException {

        Color slateGrey = new Color(159, 159, 159, 255);
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();

        Layout curLayout = layoutEditor.getCurLayout();
        // The population is the plugin node's parent, or the sample's root node when there is
        // none.
        PopNode popNode = (PopNode) (FJPluginHelper.getParentPopNode(sElement) == null ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(sElement));
        NodeList clusters = popNode.getChildren().getChildrenByXParm(catParName);
        // x starts at -1, so the row-wrap branch runs only when maxColumns is 0, which gives the
        // drop point 300,550. Otherwise x and y both end at 0, giving 300,100.
        int y = 0;
        int x = -1;
        if (clusters != null) {
            if (addRows) {
                if (x == maxColumns - 1) {
                    x = -1;
                    x++;
                    y++;
                } else {
                    x++;
                }
            } else {
                x++;
            }
            int xOffset = (450 * x) + 300;
            int yOffset = (450 * y) + 100;

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            FigList figures = curLayout.getFigList();

            int counter = 0;
            // The population loop runs inside the figure loop, so a layout with two ChartData
            // figures gets every population dropped on both.
            for (Fig fig : figures) {
                if (fig.getElementName().equals("ChartData")) {

                    AxisSpec ASC = fig.getController().getGraphSpec().getXAxis();
                    AxisSpec ASCy = fig.getController().getGraphSpec().getYAxis();
                    for (AppNode sortedPop : clusters) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Editor parentEditor = fig.getParentEditor();
                        Fig aFig = ((PopNode) sortedPop).makeFigForDrop(new Point(xOffset, yOffset), parentEditor);
                        Point fp = fig.getLocation();
                        fig.setWantsDrops(true);
                        FigList fl = new FigList(new Fig[0]);
                        fl.addFig(aFig);
                        fig.dropFigs(fl, fp, false);
                        fig.repaint();

                        LEChartController LEC = fig.getController();
                        UndoManager UM = new UndoManager();

                        PopModelList PML = LEC.getModel();
                        FJUndoManager fUM = new FJUndoManager(sample.getWorkspace());
                        // Model 0 is restyled as 16-point hollow circles on every pass.
                        PML.getPopModel(0).setDotShape(DotShape.HOLLOW_CIRCLE, fUM);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        PML.getPopModel(0).setLineWeight(LineWeight.NORMAL, fUM);
                        PML.getPopModel(0).setDotSize(16, fUM);

                        GraphSpec GS = LEC.getGraphSpec();

                        // counter counts across all charts and is never reset. The grey hollow
                        // style for model 1, resolution 1024, contour type and outliers therefore
                        // apply only on the first overlay of the first chart.
                        if (counter == 0) {
                            PML.getPopModel(1).setColor(slateGrey, UM);
                            PML.getPopModel(1).setLineWeight(LineWeight.NORMAL, fUM);
                            PML.getPopModel(1).setDotShape(DotShape.HOLLOW_CIRCLE, fUM);
                            PML.getPopModel(1).setDotSize(16, fUM);
                            GS.setGraphResolution(1024);
                            GS.setType(DisplayType.Contour);
                            GS.setShowOutliers(true);

                        }
                        // Axis names lose any " :: " description, as in FJParSetter. derParNameX
                        // needs at least two entries, or get(1) throws IndexOutOfBoundsException.
                        ASC = GS.getXAxis();
                        String parName = derParNameX.get(0);
                        int parDescIndex = parName.indexOf(" :: ");
                        if (parDescIndex > 0) {
                            parName = derParNameX.get(0).substring(0, parDescIndex);
                        }
                        GParameter gPar = sample.getParameter(parName);

                        ASCy = GS.getYAxis();
                        String parNameY = derParNameX.get(1);
                        int parDescIndexY = parNameY.indexOf(" :: ");
                        if (parDescIndexY > 0) {
                            parNameY = derParNameX.get(1).substring(0, parDescIndexY);
                        }
                        GParameter gParY = sample.getParameter(parNameY);

                        ASC.setAxisParameter(gPar.getIdentifier());
                        ASCy.setAxisParameter(gParY.getIdentifier());
                        counter++;

                    } //each sorted pop
                    // counter can still be 0 here only when no population was dropped. Then noDR
                    // prints a message; otherwise the x label becomes tSNE or UMAP and the y label
                    // a single space.
                    if (counter == 0 && noDR) {
                        System.out.println("No Dimensionality Reduction Selected");
                    } else if (counter == 0) {
                        if (selUmap == false) { //tsne selected
                            ASCy.setLabel(" ");
                            ASC.setLabel("tSNE");

                        } else {

                            ASC.setLabel("UMAP");
                            ASCy.setLabel(" ");
                        }

                    }

                    fig.repaint();
                    layoutEditor.repaint();

                }
                // Legends are checked separately, so a figure is matched by element name against
                // both "ChartData" and "Legend".
                if (fig.getElementName().equals("Legend")) {
                    fig.setLineColor(Color.white);
                }
            }
            layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor, curLayout));

        } else {
            System.out.println("Could not find a population.");
        }
    }//end of createoverlays

    /**
     * Creates a layout named layoutName and builds a graph of appNode from a clone of its graph
     * spec, with axes picked by the flags. The graph is evaluated in a temporary gate window and
     * added to the editor at 300,100 before the window is disposed. Axis parameters are a prefix
     * plus Seurat.seuratParam_RunID: with run ID R and Umap set, the axes are UMAP_X_R and
     * UMAP_Y_R.
     */
    public static void addFiguresToLE(ArrayList<String> derParName, Sample sample, AppNode appNode, String layoutName, int maxColumns, boolean showLayout, boolean addRows, SElement sElement, boolean tSNE, boolean WNN, boolean Umap) throws MalformedURLException {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Layout nd = layoutEditor.doNewTemplate();
        nd.setName(layoutName);
        nd.setShowPageBreaks(false);
        nd.setShowGrid(false);

        int y = 0;
        int x = -1;

        // Here x becomes 0 on every path and y is never changed, so the graph always lands at
        // 300,100.
        if (appNode != null && appNode.isPopNode()) {
            if (addRows) {
                if (x == maxColumns - 1) {
                    x = -1;
                    x++;
                } else {
                    x++;
                }
            } else {
                x++;
            }
            int xOffset = (450 * x) + 300;
            int yOffset = (450 * y) + 100;
            PopNode popNode = (PopNode) appNode;
            // The spec is cloned, so later changes to it do not alter the population's own graph
            // spec.
            GraphSpec nodeSpec = popNode.getGraphSpec().clone(popNode.getSample());

            nodeSpec.setPivot(false);

            // The flags are checked in order. Neither Umap nor tSNE gives pseudocolor on
            // PC_1/PC_2. Umap without WNN gives UMAP, and then tSNE is tried. WNN is reached only
            // with Umap and WNN set and tSNE clear. So Umap with tSNE uses UMAP axes, and tSNE
            // wins over WNN.
            if (!Umap && !tSNE) { //PC Selected
                nodeSpec.setType(DisplayType.Pseudocolor);
                nodeSpec.setAxisNames("PC_1_" + Seurat.seuratParam_RunID, "PC_2_" + Seurat.seuratParam_RunID);
                nodeSpec.setDrawLargeDots(false);
                nodeSpec.setSmoothing(0);
            } else if (Umap && !WNN) { //UMAP Selected
                nodeSpec.setType(DisplayType.Contour);
                nodeSpec.setPivot(false);
                nodeSpec.setAxisNames("UMAP_X_" + Seurat.seuratParam_RunID, "UMAP_Y_" + Seurat.seuratParam_RunID);
                nodeSpec.setSmoothing(0);
                nodeSpec.setDrawLargeDots(false);
                nodeSpec.setShowOutliers(true);
                nodeSpec.setNumberOfDots(100);
            } else if (tSNE) { //TSNE Selected
                nodeSpec.setType(DisplayType.Contour);
                nodeSpec.setAxisNames("tSNE_X_" + Seurat.seuratParam_RunID, "tSNE_Y_" + Seurat.seuratParam_RunID);
                nodeSpec.setDrawLargeDots(false);
                nodeSpec.setSmoothing(0);
                nodeSpec.setShowOutliers(true);
                nodeSpec.setNumberOfDots(100);
            } else if (WNN) { //WNN UMAP Selected
                nodeSpec.setType(DisplayType.Contour);
                nodeSpec.setPivot(false);
                nodeSpec.setAxisNames("wnnUMAP_X_" + Seurat.seuratParam_RunID, "wnnUMAP_Y_" + Seurat.seuratParam_RunID);
                nodeSpec.setSmoothing(0);
                nodeSpec.setDrawLargeDots(false);
                nodeSpec.setShowOutliers(true);
                nodeSpec.setNumberOfDots(100);
            }

            // Set after the branch, so every choice is drawn at resolution 256.
            nodeSpec.setGraphResolution(256);
            // The gate window is evaluated, updated and initialised, in that order, before getNode
            // supplies the graph node that is added to the layout.
            GateWinController gwc = new GateWinController(popNode, nodeSpec);
            gwc.eval(true);

            gwc.updateGraphSpec();
            gwc.init(layoutEditor.getLocation());
            gwc.getFrame().setVisible(true);

            GraphNode node01 = gwc.getNode();
            NodeList nodelist01 = new NodeList(node01);

            // Pauses the calling thread 1.5 s between showing the gate window and adding its
            // graph.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // showLayout only decides whether the editor is shown; the figure is added either way.
            if (showLayout) {
                layoutEditor.show();
            }

            Layout curLayout = layoutEditor.getCurLayout();
            if (nodelist01 != null) {
                layoutEditor.getEditor().addFigs(nodelist01, new Point(xOffset, yOffset), null);

                layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor, curLayout));

            }
            // The gate window is disposed whether or not the figure was added.
            gwc.getFrame().dispose();

        } else {
            System.out.println("Trouble with the appNode in addFigToLE...");
        }
    }

    /**
     * Single-population form: drops appNode onto each ChartData figure in the current layout and
     * restyles it as 4-point hollow dots. The axes come from the first two names in derParNameX as
     * given, with no " :: " stripping. Passing counter 0 also gives model 1 the grey base style,
     * and any other value leaves model 1 alone. appNode must be a PopNode or the cast fails.
     */
    public static void createOverlay(ArrayList<String> derParNameX, Sample sample, AppNode appNode, String layoutName, int maxColumns, boolean addRows, String catParName, SElement sElement, boolean tSNE, boolean Umap, boolean WNN, int counter) throws MalformedURLException {

        Color slateGrey = new Color(159, 159, 159, 255);
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Layout curLayout = layoutEditor.getCurLayout();
        int y = 0;
        int x = -1;
        // The offset follows the same trace as createOverlays: 300,100 unless maxColumns is 0.
        if (appNode != null) {
            if (addRows) {
                if (x == maxColumns - 1) {
                    x = -1;
                    x++;
                    y++;
                } else {
                    x++;
                }
            } else {
                x++;
            }
            int xOffset = (450 * x) + 300;
            int yOffset = (450 * y) + 100;

            FigList figures = curLayout.getFigList();

            for (Fig fig : figures) {
                if (fig.getElementName().equals("ChartData")) {

                    Editor parentEditor = fig.getParentEditor();
                    Fig aFig = ((PopNode) appNode).makeFigForDrop(new Point(xOffset, yOffset), parentEditor);
                    Point fp = fig.getLocation();
                    fig.setWantsDrops(true);
                    FigList fl = new FigList(new Fig[0]);
                    fl.addFig(aFig);
                    fig.dropFigs(fl, fp, false);

                    fig.repaint();

                    LEChartController LEC = fig.getController();
                    UndoManager UM = new UndoManager();
                    PopModelList PML = LEC.getModel();
                    FJUndoManager fUM = new FJUndoManager(sample.getWorkspace());
                    // Only the dot-shape call is guarded. An exception there is printed and the
                    // rest of the styling still runs.
                    try {
                        PML.getPopModel(0).setDotShape(DotShape.HOLLOW_CIRCLE, fUM);
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    PML.getPopModel(0).setDotSize(4, fUM);
                    PML.getPopModel(0).setLineWeight(LineWeight.NORMAL, fUM);

                    GraphSpec GS = LEC.getGraphSpec();

                    // UM here is a plain javax UndoManager, while the other style calls record
                    // into the workspace FJUndoManager.
                    if (counter == 0) {
                        PML.getPopModel(1).setColor(slateGrey, UM);
                        PML.getPopModel(1).setLineWeight(LineWeight.NORMAL, fUM);
                        PML.getPopModel(1).setDotShape(DotShape.HOLLOW_CIRCLE, fUM);
                        PML.getPopModel(1).setDotSize(4, fUM);

                    }
                    AxisSpec ASC = GS.getXAxis();
                    String parName = derParNameX.get(0);
                    GParameter gPar = sample.getParameter(parName);

                    AxisSpec ASCy = GS.getYAxis();
                    String parNameY = derParNameX.get(1);
                    GParameter gParY = sample.getParameter(parNameY);

                    ASC.setAxisParameter(gPar.getIdentifier());
                    ASCy.setAxisParameter(gParY.getIdentifier());
                    fig.repaint();
                    layoutEditor.repaint();

                    // Pauses 0.1 s after each chart is restyled.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor, curLayout));
        } else {
            System.out.println("Could not find a population.");
        }
    } //end single gate add

    /**
     * Restyles each ChartData figure in the current layout as a 256-resolution contour plot with
     * outliers, its axes set from the first two names in derParNameX. Legend figures get a white
     * line color. All of this runs only when the parent population, or the sample root, has
     * children gated on catParName; otherwise a message is printed.
     */
    public static void formatLegend(ArrayList<String> derParNameX, Sample sample, AppNode appNode, String layoutName, int maxColumns, boolean addRows, String catParName, SElement sElement, boolean tSNE, boolean Umap, boolean WNN) throws MalformedURLException {

        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Layout curLayout = layoutEditor.getCurLayout();
        PopNode popNode = (PopNode) (FJPluginHelper.getParentPopNode(sElement) == null ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(sElement));
        NodeList clusters = popNode.getChildren().getChildrenByXParm(catParName);
        int y = 0;
        int x = -1;
        if (clusters != null) {
            if (addRows) {
                if (x == maxColumns - 1) {
                    x = -1;
                    x++;
                    y++;
                } else {
                    x++;
                }
            } else {
                x++;
            }

            FigList figures = curLayout.getFigList();

            // This changes figures already in the layout and drops nothing, so the population set
            // only decides whether the loop runs.
            for (Fig fig : figures) {
                if (fig.getElementName().equals("ChartData")) {

                    LEChartController LEC = fig.getController();
                    GraphSpec GS = LEC.getGraphSpec();
                    GS.setPivot(false);
                    GS.setGraphResolution(256);
                    GS.setType(DisplayType.Contour);
                    GS.setShowOutliers(true);
                    AxisSpec ASC = GS.getXAxis();
                    String parName = derParNameX.get(0);
                    GParameter gPar = sample.getParameter(parName);

                    AxisSpec ASCy = GS.getYAxis();
                    String parNameY = derParNameX.get(1);
                    GParameter gParY = sample.getParameter(parNameY);

                    ASC.setAxisParameter(gPar.getIdentifier());
                    ASCy.setAxisParameter(gParY.getIdentifier());

                    // With neither tSNE nor Umap set, a message is printed and the labels stay as
                    // they were. Any selection with tSNE or Umap set blanks the y label to a
                    // single space, and the x label is never changed here.
                    if (tSNE == false && Umap == false) {
                        System.out.println("No Dimensionality Reduction Selected");
                    } else if (Umap) { //UMAP selected
                        ASCy.setLabel(" ");

                    } else if (tSNE) { //tsne selected
                        ASCy.setLabel(" ");

                    } else if (WNN) { //WNN selected
                        ASCy.setLabel(" ");

                    }

                    fig.repaint();
                    fig.reset();
                    layoutEditor.repaint();
                }

                // Legends are restyled on every call, independent of the flags.
                if (fig.getElementName().equals("Legend")) {

                    fig.setLineColor(Color.white);
                }
            }
            layoutEditor.fireTemplateChanged(new TemplateChangeEvent(layoutEditor, curLayout));

        } else {
            System.out.println("Could not find a population.");
        }
    }

}
