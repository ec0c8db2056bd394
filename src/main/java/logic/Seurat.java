/*
 * Implements a host population plugin that gathers Seurat options in Swing dialogs, runs an R
 * script through SeuratRFlowCalc on the exported population, and loads the script's files into the
 * results as derived parameters, cluster gates, gene sets and images. promptForOptions stores the
 * choices in fields that are mostly static and sets runAgain. invokeAlgorithm goes ahead only
 * while runAgain is true; after it reads the outputs, it sets invFlag and the static queryElement.
 * The next getElement call saves every setting under a key suffixed with the run ID. Seeing
 * invFlag, that call also starts removePInode on a background thread, which builds figures and
 * overlays and then removes this run's plugin node. Because the state is mostly static, all Seurat
 * instances in one JVM share the run ID, the mode flags and the thresholds.
 */
package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.NodeList;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.core.nodes.templating.ExternalPopNode;
import com.treestar.flowjo.engine.utility.EPluginHelper;
import com.treestar.flowjo.engine.utility.RFlowCalculator;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FJList;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.misc.CommandLineArgProcessor;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.DimensionUIResource;

/**
 * Population plugin that runs the Seurat pipeline for quality control, normalization, dimensionality reduction
 * and clustering, either as the standard pipeline or as a multimodal (WNN) analysis.
 */
public class Seurat implements PopulationPluginInterface {
    /**
     * Icon cache shared by all instances. getIcon fills it on the first lookup that finds the
     * resource and leaves it null when the resource is missing, so a later call searches again.
     */
    private static Icon gIcon = null;

    /**
     * Besides getVersion, this string appears in the home dialog title and in the title of each
     * options panel.
     */
    private static final String gVersion = "5.0.2";
    /**
     * Set by getName to "Seurat_ID_" plus the run ID, saved and restored through the element.
     * removePInode finds this run's plugin node by the same prefix and ID.
     */
    private String pluginName = "";
    private String selectedOutputFilePath = null;

    /**
     * Static run ID shared by every instance. It suffixes the persistence keys, the gate ids, the
     * derived parameter names and the output file names read back after a run. Each instance's
     * first getName call replaces it for all instances.
     */
    public static String seuratParam_RunID = "";

    /**
     * Holds the value utilities.getDEMethod returns for the chosen DE Stat Model entry. It is
     * saved and restored with the other settings.
     */
    public static String deMethod = "negbinom";

    private final String seurat_Icon = "Seurat_Signature.jpg";

    /**
     * Workspace string put on the results when the script wrote err.txt, when the derived
     * parameter file is missing, or when a merge into the sample fails.
     */
    private static String Failed = "Failed";


    private final String Seurat_R_Script_Path = "Seurat_QC_Template.R";
    private FJList fParameterNameList = new FJList(new DefaultListModel());
    /**
     * Source list of preprocessCompParameterNames, whose copy invokeAlgorithm passes to runAlg as
     * the parameter list.
     */
    private List<String> fParameterNames = new ArrayList();
    /**
     * Option map handed to runAlg. invokeAlgorithm puts entries into it and nothing in this class
     * clears it, so keys written by an earlier call stay in the map.
     */
    private HashMap<String, String> fOptions = new HashMap();
    /**
     * Selected parameter names. getParameters returns this list while runAgain is set, and
     * getElement writes it as P children.
     */
    private List<String> parameterNames = new ArrayList<String>();

    /**
     * Protein (ADT) names picked in the multimodal panel, passed to runAlg apart from the full
     * parameter list. In SeqGeq the standard OK path empties it.
     */
    public static ArrayList adtParameterNames = new ArrayList<>();
    /**
     * Display text of the chosen classification model; "None" is the first combo entry and the
     * default.
     */
    public static String selectedClassifier = "None";
    /**
     * invokeAlgorithm returns empty results when the file runAlg gives back has exactly this name.
     */
    public static final String alreadyExists = "AlreadyExists";

    private static final String gShowOutput = "showOutput";
    private static final String ShowOutput = "Show Output";

    private static final String gROutFile = "ROutFile";
    /**
     * The keys under which invokeAlgorithm puts the gene filter, cell filter and clustering
     * resolution into fOptions, each value as text from Double.toString.
     */
    public static String fGFName = "geneFilterGenePercentDouble";
    public static String fCFName = "cellFilterGenePercentDouble";
    public static String resolutionName = "resolution";
    private static final String aboutLabel = "<b>Seurat</b> is a pipeline for analysis of high-parameter single-cell data. This implementation will:<br/>&nbsp; - Perform normalization and principal component analysis.<br/>&nbsp; - Perform clustering and dimensionality reduction with UMAP or tSNE.<br/>&nbsp; - Automatically run Differential Expression analysis for clusters.<br/&nbsp;  - Attempt to classify clusters based on the selected model.";
    public String aboutLabel00 = "The Seurat tools available run through R in order to:<br/> - Create DimRedux, Clustering, Plots, and DEG from a single platform.<br/> - Perform 'weighted-nearest neighbor' (WNN) analysis for multimodal data.<br/>&nbsp; " +
            "<br/>&nbsp; " +
            "For help or questions regarding this pipeline of analysis, please reach out:";

    //  ------------------------------------ Multimodal panel labels -----------------------------------------
    private String aboutDEGLabel = "The <b>Multimodal Analysis</b> section of Seurat allows you to analyze your multimodal dataset<br/>&nbsp; consisting of measured cellular transcriptomes and cell-surface proteins from the same cell using weighted-nearest neighbors.<br/>&nbsp; The WNN workflow consists of three main steps<br/>&nbsp   - Transformation and dimensionality reduction of each modality independently<br/>&nbsp   - Learning of modality 'weights', building WNN graph, then integrating the modalities<br/&nbsp    - Visualizations with UMAP and graph-based clustering.";
    private String thresholdLabel = "Enter Thresholds for Quality Control";

    private String citationDEG = "To start learning more about using Seurat with multimodal data check out the vignette page, here: ";

    /**
     * Lower and upper bounds of both QC percent fields. The fields are seeded with 0.0 and stay
     * disabled until the QC checkbox is checked.
     */
    private Double minFC = 0.001;
    private Double maxFC = 50.001;

    //--------------------------------------------------------------------------------------------------------------
    private RangedDoubleTextField resolutionField = null;
    private RangedDoubleTextField gfField = null;
    private RangedIntegerTextField tsnePerplexField = null;
    private static final String geneFilterCellPercentLabel = "% Genes: ";
    private String geneFilterCellPerecentTooltip = "The cells not expressing this percentage of features will be excluded from downstream steps.";
    private RangedDoubleTextField cfField = null;
    private static final String cellFilterGenePercentLabel1 = "% Cells: ";
    private String cellFilterGenePerecentTooltip1 = "The genes not being expressed in this percentage of cells will be excluded from downstream steps.";
    private static final String filterCellsCheckLabel = "Library Filter";
    private String filterCellsCheckToolTip = "Cutoff outlier cells. We recommend creating a range gate on library size instead. ";
    private static final String QCcheckBoxLabel = "QC";
    private String QCcheckBoxToolTip = "Perform QC on cells and features. ";
    private static final String LogNormCheckboxLabel = "Log normalize data";
    private String LogNormCheckboxToolTip = "Alternative to scTransform - Fold changes will be more pronounced using a log ratio normalization vs. raw counts";
    private static final String SCTransCheckboxLabel = "scTransform data";
    private String SCTransCheckboxToolTip = "scTransform Protocol will be followed for normalization, data scaling and feature filtering on dispersion";
    private static final String RunTsneCheckboxLabel = "Run tSNE";
    private String RunTsneCheckboxToolTip = "Check to calculate tSNE in R";
    private static final String RunUmapCheckboxLabel = "Run UMAP";
    private String RunUmapCheckboxToolTip = "Check to calculate UMAP in R";

    private static String resFieldTxt = "Clustering Resolution: ";
    private String resToolTip = "Change the resolution to fine tune clustering outputs generated by Louvain clustering. Higher values here will result in more clusters (min: 0.1, max: 10)";

    private static String tsneTxt = "tSNE Perplexity: ";
    private String perplexityToolTip = "For advanced researchers - change the perplexity value for tSNE dimensionality reduction in R." +
            "Acceptable values from 5-100";

    private static String runBatchCorrectLabel = "Run Batch Correction";
    private static String runBatchCorrectToolTip = "Check box to run Batch Effect Correction with reciprocal PCA in Seurat";

    private static String missingBatchOptionLabel = "Batch Correction requires SampleID keyword from concatenated file.";


    /**
     * Starts at 10. The dialog field accepts 5 to 100, and only the standard panel reads it back
     * on OK.
     */
    public static int tSNE_Perplexity = 10;

    /**
     * Thresholds and resolution read from the dialog fields on OK, persisted by getElement and
     * sent in fOptions as strings. For example, resolution 0.5 becomes "0.5".
     */
    public static double geneFilterCellPercentDouble = 0.0;
    public static double cellFilterGenePercentDouble = 0.0;
    public static double resolution = 0.5;
    /**
     * StandardPipeline and multiModalFlag follow the home dialog choice, while stdPipeFlag is set
     * only by OK in the standard panel. invokeAlgorithm branches on the three together and clears
     * them after a run.
     */
    public static boolean StandardPipeline = true;
    public static boolean multiModalFlag = false;
    public static boolean stdPipeFlag = false;
    /**
     * Starts true, so useExistingFiles returns true whatever the host's startup state is.
     */
    public static boolean fUseExistingFiles = true;
    public static boolean  fShowOutput = false;
    /**
     * Gate for a run. promptForOptions sets it and invokeAlgorithm clears it; while it is false,
     * getParameters returns null and useExportFileType asks for no export.
     */
    public boolean runAgain = false;
    public static boolean runQC = false;
    public static boolean runCellQC = false;
    public static boolean runGeneQC = false;
    public static boolean logNormalizeData = false;
    public static boolean librarySizeFilter = false;
    /**
     * True after OK in the multimodal panel and false after OK in the standard panel. removePInode
     * uses it to choose the wnnUMAP parameter pair.
     */
    public static boolean runWeightedNearestNeighbors = false;
    /**
     * Set when invokeAlgorithm starts a run. Together with a false runAgain, it makes
     * promptForOptions re-arm runAgain without replacing parameterNames.
     */
    private boolean runFinish = false;
    /**
     * Keeps getName from drawing a new run ID after the first call. It is also saved and restored
     * through the element.
     */
    private boolean nameSet = false;
    public static boolean runTSNE = false;
    public static boolean runUMAP = false;
    public static boolean scTransform = true;
    public static double sResolution;
    /**
     * True only when the standard panel offered batch correction (the sample has SampleID) and the
     * user checked it.
     */
    public static boolean frunBatchCorrection = false;

    /**
     * Path of the renamed R output file. It is empty until checkROutFile or setElement sets it,
     * and getElement saves it only when non-empty.
     */
    private String fRoutFile = "";
    /**
     * Set by invokeAlgorithm after a run whose fin.tsv was found. The next getElement resets it
     * and schedules removePInode.
     */
    private boolean invFlag = false;
    /**
     * Query element of the last run. invokeAlgorithm sets it, getElement appends it to the saved
     * element and hands it to removePInode, and setElement reloads it from the child named
     * "selementer".
     */
    private static SElement queryElement;
    /**
     * Model and list of the first selector: RNA parameters in the multimodal panel, features in
     * the standard panel.
     */
    public ListModel<Object> model00 = new DefaultListModel<Object>();
    /**
     * Model and list of the cell-surface protein selector, which only the multimodal panel shows.
     */
    public ListModel model01 = new DefaultListModel();

    public JList<Object> fParameterNameListHolder00 = new JList<>(model00);
    public JList fParameterNameListHolder01 = new JList(model01);

    /**
     * Width passed to universalStdParamSelector for every selector, with a fixed height of 300.
     */
    public static final int labelW = 400;
    public static final int labelH = 25;

    private String citeLink = "https://www.cell.com/cell/fulltext/S0092-8674(19)30559-8";

    /**
     * Cluster count from the last Estimated_k file read. It is not persisted, and it keeps its
     * value between calls when no new integer is found.
     */
    private int kReturned = 0;
    private FJLabel linkWrapper = new FJLabel();

    /**
     * Returns the unique name for this plugin. (SeqGeq requires this to be unique)
     */
    public String getName() {
        // The first call per instance takes a four-character string from utilities.getSaltString,
        // stores it as the static run ID and builds the name from it. Later calls return the
        // stored name unchanged. getElement calls this method, so saving state also fixes the
        // name, and setElement can later replace both nameSet and pluginName.
        if (!nameSet){
            this.seuratParam_RunID = utilities.getSaltString(4);
            pluginName = "Seurat_ID_" + this.seuratParam_RunID;
            this.nameSet = true;
            System.out.println("Set plugin name SET to: " + pluginName);
            return pluginName;
        } else {
            return pluginName;
        }
    }

    public ImageIcon statIconifier(String iconLocation) {
        // ClassLoader.getResource resolves iconLocation from the classpath root. getIcon instead
        // uses Class.getResource, which resolves its relative name inside this class's package.
        URL iconUrl = getClass().getClassLoader().getResource(iconLocation);
        return new ImageIcon(iconUrl);
    }

    /**
     * Version is a string used to determine if products from this plugin should be regenerated. If the version returned
     * by this plugin is the same as the version that saved the product then the product is not regenerated.
     */
    @Override
    public String getVersion() {
        return gVersion;
    }

    /**
     * The icon of this algorithm
     */
    @Override
    public Icon getIcon() {
        // The lookup runs only while no icon is cached. A missing resource returns null without
        // caching, so each call retries until the file is found.
        if (gIcon == null) {
            System.out.println("Searching for plugin icon");
            URL url = Seurat.class.getResource(seurat_Icon);
            if (url == null) {
                System.out.println("Could not find icon in jar");
                return null;
            }
            System.out.println("Set icon " + url.getPath());
            gIcon = new ImageIcon(url);
        }
        return gIcon;
    }

    /**
     * Returns an element describing the parameters in use by this algorithm.
     *
     * This element is also the location to which persistent state is stored.
     */
    @Override
    public SElement getElement() {
        // The element is named by getName, so saving also assigns a run ID if none exists yet.
        // Every setting key has the run ID appended; with ID "ab12", resolution goes under
        // "Resolutionab12". The ID itself and invokeFlag use fixed keys, so setElement can read
        // the ID before it builds the other keys.
        SElement result = new SElement(getName());
        if (!parameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);
            // Writes one P child per selected parameter, in list order, each storing the name
            // under "name" plus the run ID.
            parameterNames.stream().map(pName -> {
                SElement e = new SElement("P");
                e.setString("name" +this.seuratParam_RunID , pName);
                return e;
            }).forEachOrdered(e -> elem.addContent(e));
        }

        result.setInt("tSNE_Perplexity" + this.seuratParam_RunID , tSNE_Perplexity);
        result.setDouble("Resolution" +this.seuratParam_RunID , resolution);
        result.setDouble("cellFilterGenePercentDouble" + this.seuratParam_RunID , cellFilterGenePercentDouble);
        result.setDouble("geneFilterCellPercentDouble" + this.seuratParam_RunID , geneFilterCellPercentDouble);
        result.setBool("runAgain" +this.seuratParam_RunID , runAgain);
        result.setBool("StandardPipeline" + this.seuratParam_RunID, StandardPipeline);
        result.setBool("stdPipeFlag" + this.seuratParam_RunID , stdPipeFlag);
        result.setBool("showOutput" + this.seuratParam_RunID , fShowOutput);
        result.setBool("nameSet" + this.seuratParam_RunID , nameSet);
        result.setBool("runFinish" + this.seuratParam_RunID , runFinish);
        result.setBool("runQC" + this.seuratParam_RunID , runQC);
        result.setBool("runCellQC" + this.seuratParam_RunID , runCellQC);
        result.setBool("runGeneQC" + this.seuratParam_RunID , runGeneQC);
        result.setBool("logNormalizeData" + this.seuratParam_RunID , logNormalizeData);
        result.setBool("librarySizeFilter" + this.seuratParam_RunID , librarySizeFilter);
        result.setBool("scTransform" + this.seuratParam_RunID , scTransform);
        result.setString("deMethod" + this.seuratParam_RunID , deMethod);
        result.setString("pluginName" + this.seuratParam_RunID , pluginName);
        result.setString("seuratParam_RunID", this.seuratParam_RunID);
        result.setString("selectedClassifier" + this.seuratParam_RunID , selectedClassifier);
        result.setBool("runTSNE" + this.seuratParam_RunID , runTSNE);
        result.setBool("runUMAP" + this.seuratParam_RunID , runUMAP);
        result.setBool("runBatchCorrection" + this.seuratParam_RunID , frunBatchCorrection);
        result.setBool("invokeFlag", invFlag);

        //very important line - save the element for future
        result.addContent(queryElement);

        if (selectedOutputFilePath != null) {
            result.setString("selectedOutputFile" + this.seuratParam_RunID , selectedOutputFilePath);
        }
        // Saved only after checkROutFile or setElement has filled fRoutFile, and stored as the
        // HTTP reference that EPluginHelper.makeHttpRef makes from the path.
        if (!fRoutFile.isEmpty()) {
            result.setString(gROutFile, EPluginHelper.makeHttpRef(fRoutFile));
        }
        // invFlag is cleared before submitting, so only the first getElement after a run schedules
        // removePInode. The task runs on a new single-thread pool and reads the run ID,
        // queryElement and the flags when it runs, not when it was scheduled.
        if (invFlag) {
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            invFlag = false;
            try {
                threadPool.submit(new Runnable() {
                    public void run() {
                        removePInode(Seurat.this.seuratParam_RunID, Seurat.queryElement, Seurat.this.runTSNE, Seurat.this.runUMAP, Seurat.this.runWeightedNearestNeighbors);
                    }
                });
                // The pool's one thread ends once the task has run.
                threadPool.shutdown();
            } catch (Exception e){
                System.out.println(e);
            }
        }
        return result;
    }

    /**
     * Reads the state from the supplied element
     */
    @Override
    public void setElement(SElement element) {

        // The run ID is read first from its unsuffixed key, because every other key below is its
        // name plus that ID. Each getter receives the current field value as its default.
        this.seuratParam_RunID = element.getString("seuratParam_RunID" , this.seuratParam_RunID);

        this.nameSet = element.getBool("nameSet" + this.seuratParam_RunID , nameSet);

        // When a Parameters child exists it replaces parameterNames completely. Each P child gives
        // one name, read under the suffixed key.
        SElement params = element.getChild("Parameters");
        if (params != null) {
            parameterNames.clear();
            List<SElement> elems = params.getChildren();
            elems.forEach((elem) -> {
                parameterNames.add(elem.getString("name" + this.seuratParam_RunID));
            });
        }

        // Most of these assignments write static fields, so loading one element changes the
        // settings that every instance sees.
        selectedClassifier = element.getString("selectedClassifier" + this.seuratParam_RunID , selectedClassifier);
        selectedOutputFilePath = element.getString("selectedOutputFile" +this.seuratParam_RunID , selectedOutputFilePath);
        StandardPipeline = element.getBool("StandardPipeline" + this.seuratParam_RunID , StandardPipeline);
        stdPipeFlag = element.getBool("stdPipeFlag" + this.seuratParam_RunID , stdPipeFlag);
        deMethod = element.getString("deMethod" + this.seuratParam_RunID ,  deMethod);
        fShowOutput = element.getBool("showOutput" + this.seuratParam_RunID , fShowOutput);
        this.pluginName = element.getString("pluginName"  + this.seuratParam_RunID ,  pluginName);
        this.runAgain = element.getBool("runAgain"  + this.seuratParam_RunID ,   runAgain);
        this.runFinish = element.getBool("runFinish"  + this.seuratParam_RunID ,   runFinish);
        runQC = element.getBool("runQC" + this.seuratParam_RunID , runQC);
        runCellQC = element.getBool("runCellQC" + this.seuratParam_RunID , runCellQC);
        runGeneQC = element.getBool("runGeneQC" + this.seuratParam_RunID , runGeneQC);
        logNormalizeData = element.getBool("logNormalizeData" + this.seuratParam_RunID , logNormalizeData);
        librarySizeFilter = element.getBool("librarySizeFilter" + this.seuratParam_RunID , librarySizeFilter);
        tSNE_Perplexity = element.getInt("tSNE_Perplexity" + this.seuratParam_RunID , tSNE_Perplexity);
        cellFilterGenePercentDouble = element.getDouble("cellFilterGenePercentDouble" + this.seuratParam_RunID , cellFilterGenePercentDouble);
        geneFilterCellPercentDouble = element.getDouble("geneFilterCellPercentDouble" + this.seuratParam_RunID , geneFilterCellPercentDouble);
        runTSNE = element.getBool("runTSNE" + this.seuratParam_RunID, runTSNE);
        scTransform = element.getBool("scTransform" + this.seuratParam_RunID, scTransform);
        runUMAP = element.getBool("runUMAP"+ this.seuratParam_RunID, runUMAP);
        resolution = element.getDouble("Resolution"+ this.seuratParam_RunID , resolution);
        frunBatchCorrection = element.getBool("runBatchCorrection" +  this.seuratParam_RunID, frunBatchCorrection);

        queryElement = element.getChild("selementer");

        // An empty stored value leaves fRoutFile as it was.
        String file = element.getString(gROutFile);
        if (!file.isEmpty()) {
            fRoutFile = file;
        }
    }

    protected void checkROutFile(RFlowCalculator calculator) {
        // Acts only when show-output is on. The path of the file that renameROutFile returns
        // replaces fRoutFile, and a null result keeps the old path.
        if (fShowOutput) {
            File rOutFile = calculator.renameROutFile();
            if (rOutFile != null) {
                fRoutFile = rOutFile.getAbsolutePath();
            }
        }
    }

    private FJButton createShowOutputButton() {
        FJButton outButton = new FJButton(new FJAction((ActionListener) this, ShowOutput), FontUtil.dlog10);
        outButton.setToolTipText("Show the results of executing the R script");
        return outButton;
    }

    private boolean useExistingFiles() {
        // Returns true whenever fUseExistingFiles is set. Otherwise it returns true only while an
        // application exists and is executing its startup commands.
        CommandLineArgProcessor startup = ApplicationInfo.hasApp() ? ApplicationInfo.getApplication().getStartupCommands() : null;
        return fUseExistingFiles || (startup != null && startup.isExecutingStartupCommands());
    }

    private List<String> preprocessCompParameterNames() {
        // Builds a new list with the same names in the same order, so changes made by runAlg to
        // the list it receives do not reach fParameterNames.
        List<String> result = new ArrayList<>();
        for (String pName : fParameterNames) {
            result.add(pName);
        }
        return result;
    }

    /**
     * Returns a list detailing the parameters this algorithm will provide to the host. (parameters just added).
     * This data structure should match the data structure returned by {@link ExternalAlgorithmResults} in more
     * complicated applications we do some advanced logic here to return a list of parameters known only after the
     * algorithm runs
     */
    @Override
    public List<String> getParameters() {
        // The list is reported to the host only while a run is armed; between runs the host gets
        // null.
        if (runAgain){
            return parameterNames;
        }
        return null;
    }

    /**
     * Sometimes an algorithm needs the host to export the file in a specific format before the algorithm processes the
     * file we can handle that here if the result is NONE we can block export from occurring
     */
    @Override
    public ExportFileTypes useExportFileType() {
        // CSV_PIR_SCALE asks the host to export the population before a run; NONE blocks export
        // while no run is armed.
        if (runAgain){
            return ExportFileTypes.CSV_PIR_SCALE;
        } else {
            return ExportFileTypes.NONE;}
    }


    //Let's defined what is 'SeqGeq'

    public static boolean isSeqGeq() {
        // Case-insensitive test of the host application name: "SeqGeq" matches, and a missing
        // instance or name gives false. The answer decides how selections are read, which derived
        // parameter file is used and whether gene sets load.
        if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null && FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds Gating-ML to the results so that the clusters are gated in the host application.
     *
     * @param parName is the info for creating the gatingml. It is the parameter name we put in PluginHelper.createClusterParameter
     * @param nClust  is the number of clusters found
     */
    public static void addGatingML(ExternalAlgorithmResults results, String parName, int nClust, List<String> cells) {
        // The parent gate spans 0.4 to nClust + 0.4 on parName. Each entry of cells gets a child
        // gate 0.6 wide, centred on its 1-based position. With nClust 3 and cells [A, B, C], the
        // parent is 0.4–3.4 and the children are 0.7–1.3, 1.7–2.3 and 2.7–3.3.
        SElement gatingml = new SElement("gating:Gating-ML");
        //RectangleGate
        SElement goodEventsGate = new SElement("gating:RectangleGate");
        // removePInode finds this gate by the same "SeuratClusters" plus run ID name, ignoring
        // case, and overlays its children.
        goodEventsGate.setString("gating:id", "SeuratClusters" +seuratParam_RunID);
        gatingml.addContent(goodEventsGate);
        //X dimension (important)
        SElement dimElem1 = new SElement("gating:dimension");
        dimElem1.setDouble("gating:min", 0.4);
        dimElem1.setDouble("gating:max", nClust + 0.4);
        goodEventsGate.addContent(dimElem1);

        SElement fcsDimElem1 = new SElement("data-type:fcs-dimension");
        fcsDimElem1.setString("data-type:name", parName);
        dimElem1.addContent(fcsDimElem1);

        // The number of child gates follows the length of cells, not nClust. With fewer names the
        // later clusters get no child gate; with an empty list only the parent gate is made.
        int counter = 1;
        for (String className : cells) {
            SElement gate = new SElement("gating:RectangleGate");
            gate.setString("gating:id", className);
            gate.setString("gating:parent_id", "SeuratClusters" +seuratParam_RunID);
            gatingml.addContent(gate);
            SElement dimElem = new SElement("gating:dimension");
            dimElem.setDouble("gating:min", counter - 0.3);
            dimElem.setDouble("gating:max", counter + 0.3);
            gate.addContent(dimElem);
            SElement fcsDimElem2 = new SElement("data-type:fcs-dimension");
            fcsDimElem2.setString("data-type:name", parName);
            dimElem.addContent(fcsDimElem2);
            counter++;

        }
        // The QC gate covers −0.33 to 0.33 around zero, outside the parent's range, and has no
        // parent_id, so it sits beside the cluster parent rather than under it.
        if (runQC) {
            SElement badEventsGate = new SElement("gating:RectangleGate");
            badEventsGate.setString("gating:id", "SeuratQC_BadEvents"  + seuratParam_RunID);
            gatingml.addContent(badEventsGate);
            SElement dimElem2 = new SElement("gating:dimension");
            dimElem2.setDouble("gating:min", -0.33);
            dimElem2.setDouble("gating:max", 0.33);
            badEventsGate.addContent(dimElem2);
            SElement fcsDimElem2 = new SElement("data-type:fcs-dimension");
            fcsDimElem2.setString("data-type:name", parName);
            dimElem2.addContent(fcsDimElem2);
        }
        //This code is important for parsing.
        results.setGatingML(gatingml.toString());
    }

    private File getCellDictFile(File dir) {
        // Returns the first file whose name ends in ".csv" and contains "CellType_Dict", in the
        // order listFiles gives, or null when no file matches.
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(".csv") && file.getName().contains("CellType_Dict")) {
                return file;
            }
        }
        return null;
    }

    private List<String> getCellDictTypes(File dir) {
        File cellDict = getCellDictFile(dir);
        List<String> cellTypes = new ArrayList<>();
        // Without a dictionary file the list stays empty, and addGatingML makes only the parent gate.
        if (cellDict == null) {
            return cellTypes;
        }
        // Row 0 is skipped as a header, and the first column of each later non-empty row is kept.
        // Rows [type], [T cell], [B cell] give [T cell, B cell]. If readAll fails, the error is
        // printed and the list comes back empty.
        try (CSVReader reader = new CSVReader(new FileReader(cellDict))) {
            List<String[]> entries = reader.readAll();
            for (int i = 1; i < entries.size(); i++) {
                String[] row = entries.get(i);
                if (row.length > 0) {
                    cellTypes.add(row[0]);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cellTypes;
    }

    // Reads the first line of the file that parses as an integer into kReturned
    private int getMaxLevel(String maxClustLevel) {
        // Reads lines in order and stops at the first one Integer.parseInt accepts, storing that
        // value in kReturned; lines "k", "7" give 7. Lines with spaces or decimals fail to parse
        // and are skipped. When no line parses or the file cannot be opened, the previous
        // kReturned is returned unchanged.
        BufferedReader sampleFileReader = null;
        try {
            sampleFileReader = new BufferedReader(new FileReader(maxClustLevel));
            boolean keepReading = true;
            while (keepReading) {
                String line = sampleFileReader.readLine();
                if (line == null) {
                    keepReading = true;
                    break;
                }
                try {
                    kReturned = Integer.parseInt(line);
                    break;
                } catch (Exception ignored) {
                    //do nothing
                }
            }
        } catch (IOException ie) {
            //do nothing
        } finally {
            try {
                if (sampleFileReader != null) {
                    sampleFileReader.close();
                }
            } catch (IOException ignored) {
            }
        }
        return kReturned;
    }

    /**
     * Controls rebuilt each time a panel is shown. The listeners and the OK handling read them
     * through these fields, so each points at the controls of the panel shown last.
     */
    protected JCheckBox fQCCheckbox = null;
    protected JCheckBox fLibFilterCheckbox = null;
    protected JCheckBox fLogNormCheckbox = null;
    protected JCheckBox fSCTransCheckbox = null;
    protected JCheckBox fRunTsneCheckbox = null;
    protected JCheckBox fRunUmapCheckbox = null;
    protected JCheckBox fShowOutputCheckbox = null;

    /**
     * Shows the option dialogs and returns whether the algorithm should be run.
     *
     * @param fcmlQueryElement describes the layout the algorithm runs on
     * @param pNames           is the list of parameters in the fcs files
     */
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
        // These UIManager entries are global, so every later option pane and panel in the host
        // also gets a white background.
        UIManager.put("JOptionPane.background", Color.white);
        UIManager.put("OptionPane.background", Color.white);
        UIManager.put("Panel.background", Color.white);
        // Reopening after a finished run with runAgain false only re-arms runAgain and keeps the
        // old parameterNames. Otherwise parameterNames becomes the caller's pNames list itself, so
        // the clear and addAll calls on OK change that same list.
        if (runFinish && !runAgain){
            System.out.println("Run again false and run finished, true, show gene values.");
            runAgain = true;
        } else {
            System.out.println("Entered Prompt options, create dialog.");
            parameterNames = pNames;
        }

        boolean result = false;

        //------------------Panel for standard pipeline----------------------
        JPanel componentList = new JPanel(new GridBagLayout());
        componentList.setBackground(Color.WHITE);
        int currGY = 0;

        JPanel componentList02 = new JPanel(new GridBagLayout());
        componentList02.setBackground(Color.WHITE);
        int currGY02 = 0;
        //------------------Panel for multimodal settings----------------------
        JPanel componentList03 = new JPanel(new GridBagLayout());
        componentList03.setBackground(Color.WHITE);
        int currGY03 = 0;

        //-----------------------Home Panel-----------------------------
        JPanel HomePanel = new JPanel(new GridBagLayout());
        int cGY = 0;
        HomePanel.setBackground(Color.WHITE);
        HomePanel.setVisible(true);
        FJLabel AboutLabel00 = new FJLabel(UtilitiesIJT.makeHTMPar(aboutLabel00, 100, 10, "left", false));
        HomePanel.add(AboutLabel00, UtilitiesIJT.addGBC(cGY, 0, 2, 1.0, 0.0, GridBagConstraints.VERTICAL));
        cGY++;

        // The help link is added to the home panel only when the host is SeqGeq.
        if(isSeqGeq()){
            FJLabel help = UtilitiesIJT.makeCLink("mailto:support@plugin-help.example", AboutLabel00);
            HomePanel.add(help, UtilitiesIJT.addGBC(cGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
            cGY++;
        }

        //User clicks between two application options
        Object[] opts = {"Cancel", "Seurat Pipeline", UtilitiesIJT.makeHTMPar("MultiModal<br/>&nbsp; Analysis", 1, 9, "center", false)};

        // Nothing sets stop, so the loop ends only through the break after an OK or through a
        // return on Cancel or close. Back in either panel loops to the home dialog again.
        boolean stop = false;

        while (!stop) {
            // The return value indexes opts: 0 is Cancel, 1 the standard pipeline and 2 the
            // multimodal analysis. Closing the window gives CLOSED_OPTION, which is handled like
            // Cancel.
            int option00 = JOptionPane.showOptionDialog(null, HomePanel, "Seurat v" + gVersion, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, statIconifier("images/seuratDarkMode.jpg"), opts, opts[1]);

            // The home choice sets StandardPipeline and multiModalFlag, which decide below which
            // panel is built.
            if (option00 == 1) {
                Button button01 = new Button();
                button01.setEnabled(false);//when clicked, will be disabled
                StandardPipeline = true;
                multiModalFlag = false;
                button01.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ((JButton) e.getSource()).setEnabled(false);
                        final Timer timer = new Timer(1, new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                               componentList.setLocation(componentList.getX() - 1, 0);
                                if (componentList.getX() + componentList.getWidth() == 0)
                                    ((Timer) e.getSource()).stop();
                            }
                        });
                        timer.start();
                    }
                });
            } else if (option00 == 2) {
                Button button03 = new Button();
                button03.setEnabled(true);
                StandardPipeline = false;
                multiModalFlag = true;
                button03.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        ((JButton) ev.getSource()).setEnabled(false);
                        final Timer timer = new Timer(1, new ActionListener() {
                            public void actionPerformed(ActionEvent ev) {
                                componentList02.setLocation(componentList02.getX() - 1, 0);
                                if (componentList02.getX() + componentList02.getWidth() == 0)
                                    ((Timer) ev.getSource()).stop();
                            }
                        });
                        timer.start();
                    }
                });
            }else if (option00 == 0 || option00 == JOptionPane.CLOSED_OPTION) {
                result = false;
                return result;
            }

            // The multimodal panel is built fresh on each visit. Back empties componentList03 with
            // removeAll before looping, so the controls are not added twice.
            if (multiModalFlag){
                // Display names of the DE models; on OK, utilities.getDEMethod turns the chosen
                // name into the value stored in deMethod.
                final String[] methodDE = {"Negative Binomial", "Wilcox","Bi-modal", "AUC Classifier(ROC)", "Student's t-test", "tobit","poisson"}; // For drop down for R
                final String[] classifiers = {"None", "huPBMC", "mmLiver" , "mmLN_Spleen","mmBrain", "huCD45+Skin", "huBM"};// For drop down panel in mm_seurat DEG

                FJLabel AboutDEGLabel = new FJLabel(UtilitiesIJT.makeHTMPar(aboutDEGLabel, 100, 10, "left", false));
                componentList03.add(AboutDEGLabel, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                JPanel spaceFrame08 = new JPanel();
                componentList03.add(spaceFrame08, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                JPanel spaceFrame09 = new JPanel();
                componentList03.add(spaceFrame09, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                String mmTitleLabel = "<b>Select RNA Parameters<b/>";
                FJLabel DEGTitleLabel = new FJLabel(UtilitiesIJT.makeHTMPar(mmTitleLabel, 100, 10, "left", true));
                componentList03.add(DEGTitleLabel, UtilitiesIJT.addGBC(currGY03, 0, 1,  0.0, 0.0, GridBagConstraints.NONE));

                String clustHeaderLabel = "<b>Select cell-surface proteins<b>";
                FJLabel ClustHeaderLabel = new FJLabel(UtilitiesIJT.makeHTMPar(clustHeaderLabel, 100, 10, "left", true));
                componentList03.add(ClustHeaderLabel, UtilitiesIJT.addGBC(currGY03, 1, 1, 0.0, 0.0, GridBagConstraints.NONE));
                currGY03++;

                //---------------------RNA Panel------------------------------------
                JPanel rnaSelector = UtilitiesIJT.universalStdParamSelector(
                        fcmlQueryElement,
                        model00,
                        fParameterNameListHolder00,
                        pNames, labelW, 300);
                // Both selectors are built from the same pNames. On OK the first supplies the RNA
                // names and the second the protein names.
                componentList03.add(rnaSelector, UtilitiesIJT.addGBC(currGY03, 0, 1, 0.3, 0.0, GridBagConstraints.HORIZONTAL));
                //---------------------------------------------------------------------

                //---------------------ADT Panel---------------------------------------
                JPanel adtSelector = UtilitiesIJT.universalStdParamSelector(
                        fcmlQueryElement,
                        model01,
                        fParameterNameListHolder01,
                        pNames, labelW, 300);
                componentList03.add(adtSelector, UtilitiesIJT.addGBC(currGY03, 1, 1, 0.3, 1.0, GridBagConstraints.HORIZONTAL));
                currGY03++;

                //-----------------------------------------------------------------------

                JPanel spaceFrame00 = new JPanel();
                componentList03.add(spaceFrame00, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                JLabel ThresholdLabel = new JLabel(UtilitiesIJT.makeHTMPar(thresholdLabel, 100, 10, "left", true));
                componentList03.add(ThresholdLabel, UtilitiesIJT.addGBC(currGY03, 0, 1, 0.5, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                String libFilterLabel = "Select to apply filter on library size";
                FJLabel LIBFilterLabel = new FJLabel(UtilitiesIJT.makeHTMPar(libFilterLabel, 100, 10, "left", true));
                componentList03.add(LIBFilterLabel, UtilitiesIJT.addGBC(currGY03, 1, 1, 0.5, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                // The QC checkbox starts unchecked, so the library filter and both percent fields
                // start disabled until the listener below enables them.
                fQCCheckbox = new JCheckBox("QC");
                fQCCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(QCcheckBoxToolTip, 50, 8, "right", false));
                fQCCheckbox.setSelected(false);
                componentList03.add(fQCCheckbox, UtilitiesIJT.addGBC(currGY03, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));

                fLibFilterCheckbox = new JCheckBox("Library Filter");
                fLibFilterCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(filterCellsCheckToolTip, 50, 8, "left", false));
                fLibFilterCheckbox.setEnabled(false);
                componentList03.add(fLibFilterCheckbox, UtilitiesIJT.addGBC(currGY03,  1, 1,0.5, 0.0,  GridBagConstraints.HORIZONTAL));
                currGY03++;

                FJLabel geneFiltLabel = new FJLabel(geneFilterCellPercentLabel);
                // Accepts minFC to maxFC with four digits. The value read on OK becomes
                // geneFilterCellPercentDouble.
                gfField = new RangedDoubleTextField(minFC, maxFC, new IntlFormatter(4));
                gfField.setValue(0.0);
                gfField.setToolTipText(geneFilterCellPerecentTooltip);
                GuiFactory.setSizes(geneFiltLabel, new Dimension(60, 30));
                GuiFactory.setSizes(gfField, new Dimension(60, 30));


                HBox geneExprField = new HBox(new Component[]{geneFiltLabel, gfField});
                gfField.setEnabled(false);
                componentList03.add(geneExprField, UtilitiesIJT.addGBC(currGY03, 0, 1, 1, 0.0, GridBagConstraints.HORIZONTAL));
                currGY03++;

                FJLabel cellFiltLabel = new FJLabel(cellFilterGenePercentLabel1);
                cfField = new RangedDoubleTextField(minFC, maxFC, new IntlFormatter(4));
                cfField.setValue(0.0);
                cfField.setToolTipText(cellFilterGenePerecentTooltip1);
                GuiFactory.setSizes(cellFiltLabel, new Dimension(60, 30));
                GuiFactory.setSizes(cfField, new Dimension(60, 30));


                HBox cellsExprField = new HBox(new Component[]{cellFiltLabel, cfField});
                cfField.setEnabled(false);
                componentList03.add(cellsExprField, UtilitiesIJT.addGBC(currGY03, 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL));
                currGY03++;

                JPanel spaceFrame02 = new JPanel();
                componentList03.add(spaceFrame02, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                JPanel spaceFrame03 = new JPanel();
                componentList03.add(spaceFrame03, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                fLogNormCheckbox = new JCheckBox(LogNormCheckboxLabel);
                fLogNormCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(LogNormCheckboxToolTip, 50, 8, "left", false));
                fLogNormCheckbox.setSelected(false);
                componentList03.add(fLogNormCheckbox, UtilitiesIJT.addGBC(currGY03, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));

                JPanel spaceFrame30 = new JPanel();
                componentList03.add(spaceFrame30, UtilitiesIJT.addGBC(currGY03, 1, 1, 1.0, 0.5, GridBagConstraints.HORIZONTAL));
                currGY03++;

                fSCTransCheckbox = new JCheckBox(SCTransCheckboxLabel);
                fSCTransCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(SCTransCheckboxToolTip, 50, 8, "left", false));
                fSCTransCheckbox.setSelected(true);
                componentList03.add(fSCTransCheckbox, UtilitiesIJT.addGBC(currGY03, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));

                fRunUmapCheckbox = new JCheckBox(RunUmapCheckboxLabel);
                fRunUmapCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(RunUmapCheckboxToolTip, 50, 8, "left", false));
                fRunUmapCheckbox.setSelected(true);
                currGY03++;
                componentList03.add(fRunUmapCheckbox, UtilitiesIJT.addGBC(currGY03, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));
                currGY03++;



                JPanel spaceFrame05 = new JPanel();
                componentList03.add(spaceFrame05, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.NONE));
                currGY03++;

                JPanel spaceFrame06 = new JPanel();
                componentList03.add(spaceFrame06, UtilitiesIJT.addGBC(currGY03, 1, 2, 1.0, 0.0, GridBagConstraints.NONE));
                currGY03++;

                final FJComboBox parameterCB1 = new FJComboBox(methodDE);
                FJPanel parameter1Panel = new FJPanel();
                FJLabel title = new FJLabel("DE Stat Model: ");
                parameterCB1.setName("ParameterComboBox");
                HBox hboxParameterCB1 = new HBox(new Component[]{Box.createHorizontalGlue(), title, parameterCB1, Box.createHorizontalGlue()});
                parameter1Panel.add(hboxParameterCB1);
                HBox hboxPanels = new HBox(new Component[]{Box.createHorizontalGlue(), parameter1Panel, Box.createHorizontalGlue()});
                hboxPanels.setToolTipText("Select model for differential expression analysis of cluster results");

                componentList03.add(hboxPanels, UtilitiesIJT.addGBC(currGY03,0, 1, 0.0, 0.0,GridBagConstraints.NONE));


                final FJComboBox parameterCB2 = new FJComboBox(classifiers);
                FJPanel parameter2Panel = new FJPanel();
                FJLabel title2 = new FJLabel("Classification Models: ");
                parameterCB2.setName("ParameterComboBox");
                HBox hboxParameterCB2 = new HBox(new Component[]{Box.createHorizontalGlue(), title2, parameterCB2, Box.createHorizontalGlue()});
                parameter2Panel.add(hboxParameterCB2);
                HBox hboxPanel2 = new HBox(new Component[]{Box.createHorizontalGlue(), parameter2Panel, Box.createHorizontalGlue()});
                hboxPanel2.setToolTipText("Select a model to annotate the resulting clusters.");

                componentList03.add(hboxPanel2, UtilitiesIJT.addGBC(currGY03, 1, 1, 0.0, 0.0, GridBagConstraints.NONE));
                currGY03++;

                //-----------------------------------------Cluster Res Field --------------------------------------------------------------

                FJLabel clusterResolutionLabel = new FJLabel(resFieldTxt);
                // Limited to 0.1–10 and seeded with the current static resolution, so a reopened
                // dialog shows the last value used.
                resolutionField = new RangedDoubleTextField(0.1, 10, new IntlFormatter(4));
                resolutionField.setValue(resolution);
                resolutionField.setToolTipText(resToolTip);
                GuiFactory.setSizes(clusterResolutionLabel, new Dimension(180, 30));
                GuiFactory.setSizes(resolutionField, new Dimension(60, 30));
                HBox hboxClusRes = new HBox(new Component[]{clusterResolutionLabel, resolutionField});
                componentList03.add(hboxClusRes, UtilitiesIJT.addGBC(currGY03, 0, 1, 1.0, 0.0, GridBagConstraints.NONE));

                JPanel spaceFrame07 = new JPanel();
                componentList03.add(spaceFrame07, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                fShowOutputCheckbox = new JCheckBox(UtilitiesIJT.makeHTMPar("Show Output Folder", 100, 8, "left", false));
                fShowOutputCheckbox.setToolTipText("A folder showing Seurat results will open when complete");
                fShowOutputCheckbox.setSelected(false);
                componentList03.add(fShowOutputCheckbox, UtilitiesIJT.addGBC(currGY03, 0, 1, 1, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                JPanel spaceFrame10 = new JPanel();
                componentList03.add(spaceFrame10, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                FJLabel citeLabeldeg = new FJLabel(UtilitiesIJT.makeHTMPar(citationDEG, 80, 8, "left", false));
                componentList03.add(citeLabeldeg, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));

                currGY03++;
                FJLabel link02 = UtilitiesIJT.makeCLink("https://satijalab.org/seurat/articles/multimodal_vignette.html", citeLabeldeg);
                componentList03.add(link02, UtilitiesIJT.addGBC(currGY03, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
                currGY03++;

                // The library filter and both percent fields are enabled only while QC is checked,
                // and they follow each toggle.
                fQCCheckbox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (fQCCheckbox.isSelected()) {
                            fLibFilterCheckbox.setEnabled(true);
                            gfField.setEnabled(true);
                            cfField.setEnabled(true);
                        } else {
                            fLibFilterCheckbox.setEnabled(false);
                           gfField.setEnabled(false);
                            cfField.setEnabled(false);
                        }
                    }
                });
                // scTransform and log normalization exclude each other
                fSCTransCheckbox.addActionListener(new ActionListener() {

                    // Exactly one of the two normalizations stays selected. Checking scTransform
                    // clears log normalization; unchecking it while log normalization is also off
                    // turns log normalization on. Starting with scTransform on, unchecking it
                    // leaves both off, so the third branch checks log normalization.
                    public void actionPerformed(ActionEvent e) {
                        if (fSCTransCheckbox.isSelected()) {
                            fLogNormCheckbox.setSelected(false);
                        } else if (fLogNormCheckbox.isSelected()) {
                        fSCTransCheckbox.setSelected(false);
                        } else if (!fSCTransCheckbox.isSelected()) {
                            fLogNormCheckbox.setSelected(true);
                        }
                    }
                });

                fLogNormCheckbox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Mirror of the scTransform listener. With log normalization on and
                        // scTransform off, unchecking log normalization leaves both off, so the
                        // third branch checks scTransform again.
                        if (fLogNormCheckbox.isSelected()) {
                            fSCTransCheckbox.setSelected(false);
                        } else if (fSCTransCheckbox.isSelected()) {
                            fLogNormCheckbox.setSelected(false);
                        } else if (!fLogNormCheckbox.isSelected()) {
                            fSCTransCheckbox.setSelected(true);
                        }
                    }
                });

                Object[] ops = {"OK", "Back", "Cancel"};

                // The buttons map to YES_OPTION for OK, NO_OPTION for Back and CANCEL_OPTION for
                // Cancel. Any other value, including closing the window, returns false.
                int option03 = JOptionPane.showOptionDialog(HomePanel, componentList03,
                        pluginName + " v" + gVersion,
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, statIconifier("images/seuratIllustration2_long.png"), ops, ops[0]);
                //user picks between OK, back, or cancel
                if (option03 == JOptionPane.YES_OPTION) {

                    // Each selector's first child is cast to ParameterSelectionPanel, so
                    // universalStdParamSelector must keep that panel at index 0. parameterNames
                    // gets the RNA names, then the protein names, and "CellId" is appended once if
                    // it is absent.
                    if (isSeqGeq()) {
                        ParameterSelectionPanel parPanel = (ParameterSelectionPanel) rnaSelector.getComponent(0);
                        ParameterSelectionPanel adtPanel = (ParameterSelectionPanel) adtSelector.getComponent(0);
                        parameterNames.clear();
                        adtParameterNames.clear();
                        parameterNames.addAll(parPanel.getParameterSelection());
                        parameterNames.addAll(adtPanel.getParameterSelection());

                        adtParameterNames.addAll(adtPanel.getParameterSelection());

                        if (!parameterNames.contains("CellId")) {
                            parameterNames.add("CellId");
                        }
                    } else {
                        // As in SeqGeq: parameterNames gets the RNA and the protein selections,
                        // adtParameterNames the protein ones, each cut at " :: ".
                        parameterNames.clear();
                        adtParameterNames.clear();
                        for (JList list : new JList[] {fParameterNameListHolder00, fParameterNameListHolder01}) {
                            for (Object obj : list.getSelectedValuesList()) {
                                String parName = "" + obj;
                                // An entry may read "name :: description", and only the part
                                // before the first " :: " is kept, so "CD3 :: T cells" gives
                                // "CD3". An index of 0 is not cut, so an entry that begins with
                                // the separator stays whole.
                                int parDescIndex = parName.indexOf(" :: ");
                                if (parDescIndex > 0) {
                                    parName = parName.substring(0, parDescIndex);
                                }
                                parameterNames.add(parName);
                                if (list == fParameterNameListHolder01) {
                                    adtParameterNames.add(parName);
                                }
                            }
                        }
                    }

                    // The field values are read first and then written back with setDouble before
                    // the checkbox states are copied into the static settings.
                    geneFilterCellPercentDouble = gfField.getDouble();
                    cellFilterGenePercentDouble = cfField.getDouble();
                    resolution = resolutionField.getDouble();
                    SElement fcmlQuery = fcmlQueryElement.getChild("FcmlQuery");
                    fcmlQuery.getChild("ExternalPopNode");

                    gfField.setDouble(geneFilterCellPercentDouble);
                    cfField.setDouble(cellFilterGenePercentDouble);
                    resolutionField.setDouble(resolution);
                    librarySizeFilter = fLibFilterCheckbox.isSelected();
                    runQC = fQCCheckbox.isSelected();
                    logNormalizeData = fLogNormCheckbox.isSelected();
                    scTransform = fSCTransCheckbox.isSelected();
                    runUMAP = fRunUmapCheckbox.isSelected();
                    // The combo's display text is turned into the stored deMethod value by
                    // utilities.getDEMethod; the classifier keeps its display text as is.
                    deMethod = utilities.getDEMethod(parameterCB1.getSelectedItem().toString());
                    selectedClassifier = parameterCB2.getSelectedItem().toString();
                    fShowOutput = fShowOutputCheckbox.isSelected();
                    // Multimodal OK turns WNN on, the standard flags off and runAgain on. runTSNE,
                    // tSNE_Perplexity and frunBatchCorrection are not set here; they keep earlier
                    // values, which getElement saves and removePInode reads.
                    runWeightedNearestNeighbors = true;
                    stdPipeFlag = false;
                    StandardPipeline = false;
                    System.out.println("This if StdFlag" + stdPipeFlag);
                    multiModalFlag = true;
                    System.out.println("This is MMFlag" + multiModalFlag);
                    runAgain = true;
                    result = true;

                } else if (option03 == JOptionPane.NO_OPTION) {
                    // Back discards the multimodal controls and shows the home dialog again, where
                    // a new choice can switch the mode.
                    componentList03.removeAll();
                    continue;
                } else {
                    result = false;
                    return result;
                }
            } else {
              // StandardPipeline is true after the home choice "Seurat Pipeline". When it is
              // false, the loop goes back to the home dialog instead of building this panel.
              if (!StandardPipeline) {
                  continue;
              }
              final String[] methodDE = {"Negative Binomial", "Wilcox","Bi-modal", "AUC Classifier(ROC)", "Student's t-test", "tobit","poisson"}; // For drop down for R
              final String[] classifiers = {"None", "huPBMC", "mmLiver" , "mmLN_Spleen","mmBrain", "huCD45+Skin", "huBM"};// For drop down panel in mm_seurat DEG

              FJLabel AboutStandardLabel = new FJLabel(UtilitiesIJT.makeHTMPar(aboutLabel, 100, 10, "left", false));
              componentList.add(AboutStandardLabel, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              JPanel spaceFrame08 = new JPanel();
              componentList.add(spaceFrame08, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              JPanel spaceFrame09 = new JPanel();
              componentList03.add(spaceFrame09, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              String mmTitleLabel = "<b>Select Features<b/>";
              FJLabel DEGTitleLabel = new FJLabel(UtilitiesIJT.makeHTMPar(mmTitleLabel, 100, 10, "left", true));
              componentList.add(DEGTitleLabel, UtilitiesIJT.addGBC(currGY, 0, 1,  0.0, 0.0, GridBagConstraints.NONE));

              currGY++;

              JPanel featureSelector = UtilitiesIJT.universalStdParamSelector(
                      fcmlQueryElement,
                      model00,
                      fParameterNameListHolder00,
                      pNames, labelW, 300);
              // In this panel only the first selector is shown, and it lists all of pNames as
              // features.
              componentList.add(featureSelector, UtilitiesIJT.addGBC(currGY, 0, 1, 0.3, 0.0, GridBagConstraints.HORIZONTAL));

              //-----------------------------------------------------------------------

              JPanel spaceFrame00 = new JPanel();
              componentList.add(spaceFrame00, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              JLabel ThresholdLabel = new JLabel(UtilitiesIJT.makeHTMPar(thresholdLabel, 100, 10, "left", true));
              componentList.add(ThresholdLabel, UtilitiesIJT.addGBC(currGY, 0, 1, 0.5, 0.0, GridBagConstraints.BOTH));

              String libFilterLabel = "Select to apply filter on library size";
              FJLabel LIBFilterLabel = new FJLabel(UtilitiesIJT.makeHTMPar(libFilterLabel, 100, 10, "left", true));
              componentList.add(LIBFilterLabel, UtilitiesIJT.addGBC(currGY, 1, 1, 0.5, 0.0, GridBagConstraints.BOTH));

              currGY++;

              fQCCheckbox = new JCheckBox("QC");
              fQCCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(QCcheckBoxToolTip, 50, 8, "right", false));
              fQCCheckbox.setSelected(false);
              componentList.add(fQCCheckbox, UtilitiesIJT.addGBC(currGY, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));

              fLibFilterCheckbox = new JCheckBox("Library Filter");
              fLibFilterCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(filterCellsCheckToolTip, 50, 8, "left", false));
              fLibFilterCheckbox.setEnabled(false);
              componentList.add(fLibFilterCheckbox, UtilitiesIJT.addGBC(currGY,  1, 1,0.5, 0.0,  GridBagConstraints.HORIZONTAL));
              currGY++;

              FJLabel geneFiltLabel = new FJLabel(geneFilterCellPercentLabel);
              gfField = new RangedDoubleTextField(minFC, maxFC, new IntlFormatter(4));
              gfField.setValue(0.0);
              gfField.setToolTipText(geneFilterCellPerecentTooltip);
              GuiFactory.setSizes(geneFiltLabel, new Dimension(60, 30));
              GuiFactory.setSizes(gfField, new Dimension(60, 30));


              HBox geneExprField = new HBox(new Component[]{geneFiltLabel, gfField});
              gfField.setEnabled(false);
              componentList.add(geneExprField, UtilitiesIJT.addGBC(currGY, 0, 1, 1, 0.0, GridBagConstraints.HORIZONTAL));
              currGY++;

              FJLabel cellFiltLabel = new FJLabel(cellFilterGenePercentLabel1);
              cfField = new RangedDoubleTextField(minFC, maxFC, new IntlFormatter(4));
              cfField.setValue(0.0);
              cfField.setToolTipText(cellFilterGenePerecentTooltip1);
              GuiFactory.setSizes(cellFiltLabel, new Dimension(60, 30));
              GuiFactory.setSizes(cfField, new Dimension(60, 30));

              cfField.setEnabled(false);
              HBox cellsExprField = new HBox(new Component[]{cellFiltLabel, cfField});
              componentList.add(cellsExprField, UtilitiesIJT.addGBC(currGY, 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL));
              currGY++;

              JPanel spaceFrame02 = new JPanel();
              componentList.add(spaceFrame02, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              JPanel spaceFrame03 = new JPanel();
              componentList.add(spaceFrame03, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              fLogNormCheckbox = new JCheckBox(LogNormCheckboxLabel);
              fLogNormCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(LogNormCheckboxToolTip, 50, 8, "left", false));
              fLogNormCheckbox.setSelected(false);
              componentList.add(fLogNormCheckbox, UtilitiesIJT.addGBC(currGY,  0, 1,0.5, 0.0,  GridBagConstraints.HORIZONTAL));

              // tSNE starts unchecked and UMAP checked, which leads removePInode to the UMAP pair
              // unless the user changes them.
              fRunTsneCheckbox = new JCheckBox(RunTsneCheckboxLabel);
              fRunTsneCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(RunTsneCheckboxToolTip, 50, 8, "left", false));
              fRunTsneCheckbox.setSelected(false);
              componentList.add(fRunTsneCheckbox, UtilitiesIJT.addGBC(currGY,  1, 1,0.5, 0.0,  GridBagConstraints.HORIZONTAL));

              currGY++;

              fSCTransCheckbox = new JCheckBox(SCTransCheckboxLabel);
              fSCTransCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(SCTransCheckboxToolTip, 50, 8, "left", false));
              fSCTransCheckbox.setSelected(true);
              componentList.add(fSCTransCheckbox, UtilitiesIJT.addGBC(currGY, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));

              fRunUmapCheckbox = new JCheckBox(RunUmapCheckboxLabel);
              fRunUmapCheckbox.setToolTipText(UtilitiesIJT.makeHTMPar(RunUmapCheckboxToolTip, 50, 8, "left", false));
              fRunUmapCheckbox.setSelected(true);
              componentList.add(fRunUmapCheckbox, UtilitiesIJT.addGBC(currGY,  1, 1,0.5, 0.0,  GridBagConstraints.HORIZONTAL));
              currGY++;


              //SampleID
              JCheckBox fbatchCorrectCheckBox = new JCheckBox();
              fbatchCorrectCheckBox.setSelected(false);

              // Batch correction is offered only when the sample has a "SampleID" parameter.
              // Otherwise the unlabeled checkbox made above stays unselected and is never shown,
              // so frunBatchCorrection becomes false on OK.
              Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
              boolean hasSampleID = sample.getAllParameters().hasParameter("SampleID");

              if (hasSampleID) {
                  fbatchCorrectCheckBox = new JCheckBox(runBatchCorrectLabel);
                  fbatchCorrectCheckBox.setToolTipText(UtilitiesIJT.makeHTMPar(runBatchCorrectToolTip,400, 8, "left", false));
                  fbatchCorrectCheckBox.setSelected(false);
                  componentList.add(fbatchCorrectCheckBox, UtilitiesIJT.addGBC(currGY, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));
                  currGY++;
              } else {
                   // In place of the checkbox, a label explains that batch correction needs
                   // SampleID; it takes its own row.
                   JLabel missingBatchLabel = new JLabel(missingBatchOptionLabel);
                   currGY++;
                  componentList.add(missingBatchLabel, UtilitiesIJT.addGBC(currGY, 0, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL));
                  currGY++;
              }


              JPanel spaceFrame05 = new JPanel();
              componentList.add(spaceFrame05, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.NONE));
              currGY++;

              JPanel spaceFrame06 = new JPanel();
              componentList.add(spaceFrame06, UtilitiesIJT.addGBC(currGY, 1, 2, 1.0, 0.0, GridBagConstraints.NONE));
              currGY++;

              final FJComboBox parameterCB1 = new FJComboBox(methodDE);
              FJPanel parameter1Panel = new FJPanel();
              FJLabel title = new FJLabel("DE Stat Model: ");
              parameterCB1.setName("ParameterComboBox");
              HBox hboxParameterCB1 = new HBox(new Component[]{Box.createHorizontalGlue(), title, parameterCB1, Box.createHorizontalGlue()});
              parameter1Panel.add(hboxParameterCB1);
              HBox hboxPanels = new HBox(new Component[]{Box.createHorizontalGlue(), parameter1Panel, Box.createHorizontalGlue()});
              hboxPanels.setToolTipText("Select model for differential expression analysis of cluster results");

              componentList.add(hboxPanels, UtilitiesIJT.addGBC(currGY,0, 1, 0.0, 0.0,GridBagConstraints.NONE));



              final FJComboBox parameterCB2 = new FJComboBox(classifiers);
              FJPanel parameter2Panel = new FJPanel();
              FJLabel title2 = new FJLabel("Classification Models: ");
              parameterCB2.setName("ParameterComboBox");
              HBox hboxParameterCB2 = new HBox(new Component[]{Box.createHorizontalGlue(), title2, parameterCB2, Box.createHorizontalGlue()});
              parameter2Panel.add(hboxParameterCB2);
              HBox hboxPanel2 = new HBox(new Component[]{Box.createHorizontalGlue(), parameter2Panel, Box.createHorizontalGlue()});
              hboxPanel2.setToolTipText("Select a model to annotate the resulting clusters.");

              componentList.add(hboxPanel2, UtilitiesIJT.addGBC(currGY,1, 1, 0.0, 0.0,GridBagConstraints.NONE));
              currGY++;

              //-----------------------------------------Cluster Res Field --------------------------------------------------------------

              FJLabel clusterResolutionLabel = new FJLabel(resFieldTxt);
              resolutionField = new RangedDoubleTextField(0.1, 10, new IntlFormatter(4));
              resolutionField.setValue(resolution);
              resolutionField.setToolTipText(resToolTip);
              GuiFactory.setSizes(clusterResolutionLabel, new Dimension(180, 30));
              GuiFactory.setSizes(resolutionField, new Dimension(60, 30));
              HBox hboxClusRes = new HBox(new Component[]{clusterResolutionLabel, resolutionField});
              componentList.add(hboxClusRes, UtilitiesIJT.addGBC(currGY,0, 1, 0.0, 0.0,GridBagConstraints.NONE));

              FJLabel tsnePerplexLabel = new FJLabel(tsneTxt);
              // Accepts integers from 5 to 100 and is seeded with the current static perplexity.
              tsnePerplexField = new RangedIntegerTextField(5, 100, new DimensionUIResource(100, 30));
              tsnePerplexField.setValue(tSNE_Perplexity);
              tsnePerplexField.setToolTipText(perplexityToolTip);
              GuiFactory.setSizes(tsnePerplexLabel, new Dimension(180, 30));
              GuiFactory.setSizes(tsnePerplexField, new Dimension(60, 30));
              HBox tsnePerplexVal = new HBox(new Component[]{tsnePerplexLabel, tsnePerplexField});
              componentList.add(tsnePerplexVal, UtilitiesIJT.addGBC(currGY, 1, 1, 0.0, 0.0, GridBagConstraints.NONE));
              currGY++;

              //----------------------------------------------------------------------------------------------------------------------------
              JPanel spaceFrame07 = new JPanel();
              componentList.add(spaceFrame07, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              fShowOutputCheckbox = new JCheckBox(UtilitiesIJT.makeHTMPar("Show Output Folder", 100, 8, "left", false));
              fShowOutputCheckbox.setToolTipText("A folder showing Seurat results will open when complete");
              fShowOutputCheckbox.setSelected(false);
              componentList.add(fShowOutputCheckbox, UtilitiesIJT.addGBC(currGY, 0, 1, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              JPanel spaceFrame10 = new JPanel();
              componentList.add(spaceFrame10, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              FJLabel citeLabeldeg = new FJLabel(UtilitiesIJT.makeHTMPar(citationDEG, 80, 8, "left", false));
              componentList.add(citeLabeldeg, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));

              currGY++;
              FJLabel link02 = UtilitiesIJT.makeCLink("https://satijalab.org/seurat/articles/multimodal_vignette.html", citeLabeldeg);
              componentList.add(link02, UtilitiesIJT.addGBC(currGY, 0, 2, 1.0, 0.0, GridBagConstraints.BOTH));
              currGY++;

              fQCCheckbox.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      if (fQCCheckbox.isSelected()) {
                          fLibFilterCheckbox.setEnabled(true);
                          gfField.setEnabled(true);
                          cfField.setEnabled(true);
                      } else {
                          fLibFilterCheckbox.setEnabled(false);
                          gfField.setEnabled(false);
                          cfField.setEnabled(false);
                      }
                  }
              });
              // scTransform and log normalization exclude each other
              fSCTransCheckbox.addActionListener(new ActionListener() {

                  public void actionPerformed(ActionEvent e) {
                      if (fSCTransCheckbox.isSelected()) {
                          fLogNormCheckbox.setSelected(false);
                      } else if (fLogNormCheckbox.isSelected()) {
                          fSCTransCheckbox.setSelected(false);
                      } else if (!fSCTransCheckbox.isSelected()) {
                          fLogNormCheckbox.setSelected(true);
                      }
                  }
              });

              fLogNormCheckbox.addActionListener(new ActionListener() {

                  public void actionPerformed(ActionEvent e) {
                      if (fLogNormCheckbox.isSelected()) {
                          fSCTransCheckbox.setSelected(false);
                      } else if (fSCTransCheckbox.isSelected()) {
                          fLogNormCheckbox.setSelected(false);
                      } else if (!fLogNormCheckbox.isSelected()) {
                          fSCTransCheckbox.setSelected(true);
                      }
                  }
              });

              Object[] ops = {"OK", "Back", "Cancel"};


              //user picks between OK, back, or cancel

              int option01 = JOptionPane.showOptionDialog(HomePanel, componentList,
                      pluginName + " v" + gVersion,
                      JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, statIconifier("images/seuratDarkMode.jpg"), ops, ops[0]);
              // In SeqGeq only the feature selector is read. "CellId" is appended once if absent.
              // "SampleID" is added when batch correction is checked; when it is not, the first
              // occurrence is removed if present.
              if (option01 == JOptionPane.YES_OPTION) {
                  if(isSeqGeq()){
                      parameterNames.clear();
                      adtParameterNames.clear();
                      ParameterSelectionPanel parPanel = (ParameterSelectionPanel) featureSelector.getComponent(0);
                      parameterNames.addAll(parPanel.getParameterSelection());

                      if (!parameterNames.contains("CellId")) {
                          parameterNames.add("CellId");
                      }
                      if (fbatchCorrectCheckBox.isSelected()) {
                          parameterNames.add("SampleID");
                      } else {
                          if (parameterNames.contains("SampleID")) {
                              parameterNames.remove("SampleID");
                          }
                      }

                  } else {
                      // might want to put all these form elements in a separate class to manage this sort of thing
                      parameterNames.clear();
                      if (fParameterNameList != null) {
                          List<Object> selectedValuesList = fParameterNameListHolder00.getSelectedValuesList();
                          for (Object obj : selectedValuesList) {
                              String parName = "" + obj;
                              // Same " :: " trim as in the multimodal panel, applied to each
                              // selected entry.
                              int parDescIndex = parName.indexOf(" :: ");
                              if (parDescIndex > 0) {
                                  parName = parName.substring(0, parDescIndex);
                              }
                              parameterNames.add(parName);
                          }
                      }
                      List<Object> selectedValuesList = fParameterNameListHolder01.getSelectedValuesList();
                      for (Object obj : selectedValuesList) {
                          String parName = "" + obj;
                          int parDescIndex = parName.indexOf(" :: ");
                          if (parDescIndex > 0) {
                              parName = parName.substring(0, parDescIndex);
                          }
                          parameterNames.add(parName);
                      }
                  }
                  geneFilterCellPercentDouble = gfField.getDouble();
                  cellFilterGenePercentDouble = cfField.getDouble();
                  resolution = resolutionField.getDouble();
                  SElement fcmlQuery = fcmlQueryElement.getChild("FcmlQuery");
                  fcmlQuery.getChild("ExternalPopNode");
                  gfField.setDouble(geneFilterCellPercentDouble);
                  cfField.setDouble(cellFilterGenePercentDouble);
                  resolutionField.setDouble(resolution);
                  // Only the standard panel reads perplexity and the tSNE and batch checkboxes
                  // back into the static settings.
                  tSNE_Perplexity = tsnePerplexField.getInt();
                  librarySizeFilter = fLibFilterCheckbox.isSelected();
                  runQC = fQCCheckbox.isSelected();
                  logNormalizeData = fLogNormCheckbox.isSelected();
                  scTransform = fSCTransCheckbox.isSelected();
                  runTSNE = fRunTsneCheckbox.isSelected();
                  runUMAP = fRunUmapCheckbox.isSelected();
                  deMethod = utilities.getDEMethod(parameterCB1.getSelectedItem().toString());
                  selectedClassifier = parameterCB2.getSelectedItem().toString();
                  fShowOutput = fShowOutputCheckbox.isSelected();
                  frunBatchCorrection = fbatchCorrectCheckBox.isSelected();
                  // Standard OK sets stdPipeFlag and StandardPipeline and clears multiModalFlag
                  // and WNN. The third options branch and the standard results branch in
                  // invokeAlgorithm test this exact combination.
                  runWeightedNearestNeighbors = false;

                  stdPipeFlag = true;
                  StandardPipeline = true;
                  multiModalFlag = false;
                  runAgain = true;
                  result = true;
              } else if (option01 == JOptionPane.NO_OPTION) {
                  //Let's clear Panel 2 and restart
                  componentList.removeAll();
                  continue;
              } else {
                  result = false;
                  return result;
              }
            }
            // Reached only after OK in either panel; the loop ends and result is true.
            break;
        }
        return result;
    }


    /**
     * Runs the Seurat R script on the exported sample and loads its outputs into the results.
     *
     * @param fcmlQueryElement
     * @param sampleFile the exported data file of the population
     * @param outputFolder is the output folder for the algorithm results
     * @return ExternalAlgorithmResults that contain all file outputs, derivedParameter and other outputs known to the host
     */

    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {

        // Every path returns a results object. Only a completed run with fin.tsv present fills it
        // and arms the post-processing step.
        ExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();

        // Nothing runs unless promptForOptions has armed runAgain. A host re-invocation after a
        // finished run therefore returns empty results.
        if (runAgain == false) {
            System.out.println("Blocked run again, can only be invoked by opening plugin node.");
            return new SeqGeqExternalAlgorithmResults();
        }

        // Options per mode. Multimodal sends both filters, the resolution and both mode flags.
        // Standard also sends runQC, runUMAP and runTSNE. The middle branch covers all three flags
        // false. Values are text, so runQC true is sent as "true".
        if (multiModalFlag == true && stdPipeFlag == false) {
            fOptions.put(fGFName, Double.toString(geneFilterCellPercentDouble));
            fOptions.put(fCFName, Double.toString(cellFilterGenePercentDouble));
            fOptions.put(resolutionName, Double.toString(resolution));
            fOptions.put("stdPipeFlag", String.valueOf(stdPipeFlag));
            fOptions.put("multiModalFlag", String.valueOf(multiModalFlag));
        } else if (stdPipeFlag == false && StandardPipeline == false && multiModalFlag == false) {
            fOptions.put(fGFName, Double.toString(geneFilterCellPercentDouble));
            fOptions.put(fCFName, Double.toString(cellFilterGenePercentDouble));
            fOptions.put(resolutionName, Double.toString(resolution));
            fOptions.put("stdPipeFlag", String.valueOf(stdPipeFlag));
        } else if ((stdPipeFlag == true) && StandardPipeline == true && multiModalFlag == false) {
            fOptions.put(fGFName, Double.toString(geneFilterCellPercentDouble));
            fOptions.put(fCFName, Double.toString(cellFilterGenePercentDouble));
            fOptions.put("runQC",  Boolean.toString(runQC));
            fOptions.put("runUMAP", Boolean.toString(runUMAP));
            fOptions.put("runTSNE", Boolean.toString(runTSNE));
            fOptions.put(resolutionName, Double.toString(resolution));
            fOptions.put("stdPipeFlag", String.valueOf(stdPipeFlag));
        }
        // From here on runAgain is false, so until the dialog is reopened getParameters returns
        // null and export is NONE.
        runFinish = true;
        runAgain = false;

        if (sampleFile.exists()) {
            // The run ID is passed to runAlg as pref. The output files read below are named with
            // the same ID, such as Estimated_k_ plus the ID and PCA_tSNE_Clustering_ plus the ID.
            String pref = seuratParam_RunID;
            // With show-output on, the exported sample's folder is opened before the script runs;
            // a failure to open it is logged and the run continues.
            if (fShowOutput) {
                try {
                    utilities.openFolder(sampleFile.getParentFile());
                } catch (IOException ex) {
                    Logger.getLogger(Seurat.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
            String sampleName = StringUtil.rtrim(sampleFile.getName(), ".fcs");

            SeuratRFlowCalc calculator = new SeuratRFlowCalc();

            File algResult = calculator.runAlg(sampleFile, sampleName, preprocessCompParameterNames(), adtParameterNames, fOptions, outputFolder.getAbsolutePath(), useExistingFiles(), pref);
            // When runAlg signals existing results through its file name, the empty results are
            // returned before any output is read or any flag is set.
            if (alreadyExists.contentEquals(algResult.getName())) {
                return results;
            }
            // Runs after runAlg, which is when the calculator's R output file can be renamed and
            // its path kept in fRoutFile.
            checkROutFile(calculator);

            // err.txt is looked for inside the path runAlg returned, while fin.tsv below is looked
            // for beside it, in its parent folder.
            File rErrFile = new File(algResult.getAbsolutePath() + "/err.txt");
            if (rErrFile.exists()) {
                String errMsg = "Something went wrong. See output folder for 'err.txt' file";
                JOptionPane.showMessageDialog(null, errMsg, getName() + " error", JOptionPane.ERROR_MESSAGE);
                results.setWorkspaceString(Failed);
            } else {
                // Results are only loaded when the script has written its "fin" tsv flag
                File finFile = new File(algResult.getParentFile() + "/fin.tsv");
                if (finFile.exists()) {
                    // Multimodal results: cluster count, then gene sets in SeqGeq, derived
                    // parameters, gates and images, then the flags for the post-processing step.
                    if (multiModalFlag == true && stdPipeFlag == false) {
                        //MM Seurat
                        // kReturned changes only when the Estimated_k file exists and holds an
                        // integer line. Otherwise it keeps its previous value, starting at 0,
                        // and no cluster gates are added.
                        File nClustFile = new File(outputFolder + "/Estimated_k_" + seuratParam_RunID);
                        if (nClustFile.exists()) {
                            try {
                                kReturned = getMaxLevel(nClustFile.getAbsolutePath());
                                System.out.println("   How many clusters did we find?: k = " + kReturned);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Up and Down gene sets are loaded for kReturned clusters before the
                        // derived parameters are merged. multiModalFlag is cleared here already,
                        // which does not change this branch, since it was entered above.
                        if (isSeqGeq()) {
                            //Find and load DEG files if R thinks they exist
                            UtilitiesIJT.loadClustGeneSetCol(results, "Up", "", "Seurat", kReturned, outputFolder);
                            UtilitiesIJT.loadClustGeneSetCol(results, "Down", "", "Seurat", kReturned, outputFolder);
                            multiModalFlag = false;
                        }

                        File derParFile;
                        // SeqGeq reads a CSV output that is merged into the sample as new columns.
                        // Other hosts read an R output that RFlowCalculator turns into a derived
                        // parameter CSV sized to the total event count.
                        if (isSeqGeq()) {
                            derParFile = new File(outputFolder + "/PCA_tSNE_Clustering_" + seuratParam_RunID + ".csv");
                        } else {
                            derParFile = new File(outputFolder + "/PCA_tSNE_Clustering_" + seuratParam_RunID + ".R");
                        }

                        if (derParFile.exists()) {
                            try {
                                FJFileRef dpFileRef = FJFileRefFactory.make(derParFile.getAbsolutePath());
                                if(!isSeqGeq()){
                                    RFlowCalculator utility = new RFlowCalculator();
                                    FJFileRef ref = utility.generateDerivedParameterCSVFile(dpFileRef, PluginHelper.getNumTotalEvents(fcmlQueryElement), sampleName, outputFolder.getAbsolutePath());
                                    File finalCsvFile = ref.getLocalFile();
                                    PluginHelper.createClusterParameter(results, "plugin", finalCsvFile);
                                } else {
                                    try {
                                        // A false return from mergeDataFile, or an exception from
                                        // the merge, reports the failure and marks the workspace
                                        // string Failed.
                                        boolean result = ((CSVSample) FJPluginHelper.getSample(fcmlQueryElement)).mergeDataFile(FJFileRefFactory.make(dpFileRef.toURI()), false, false);
                                        if (!result) {
                                            JOptionPane.showMessageDialog(null, "Failed to merge in " + outputFolder, " error", JOptionPane.ERROR_MESSAGE);
                                            results.setWorkspaceString(Failed);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        JOptionPane.showMessageDialog(null, "Failed to merge in " + outputFolder, " error", JOptionPane.ERROR_MESSAGE);
                                        results.setWorkspaceString(Failed);
                                    }
                                }
                                // Cluster gates are added only when kReturned is positive. Their
                                // ids use the run ID that removePInode looks up later, and the
                                // child gate names come from the CellType_Dict file in
                                // outputFolder.
                                String derParName = "Seurat_Clusters_" + seuratParam_RunID;
                                List<String> cells = getCellDictTypes(outputFolder);
                                if (kReturned > 0) {
                                    addGatingML(results, derParName, kReturned, cells);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            JOptionPane.showMessageDialog(null, "Failed to create output.", getName() + " error", JOptionPane.ERROR_MESSAGE);
                            results.setWorkspaceString(Failed);
                        }

                        File UmapImageFile = new File(outputFolder.getAbsolutePath() + "/Plot1_Umap_Comparisons_" + seuratParam_RunID + ".png");
                        File ViolinImageFile = new File(outputFolder.getAbsolutePath() + "/Plot2_Modality_Weights_ViolinPlot_" + seuratParam_RunID + ".png");
                        File CellTypeHeatmap = new File(outputFolder.getAbsolutePath() + "/CellTypeHeatmap_" + seuratParam_RunID + ".png");
                        File vlnQCPlot = new File(outputFolder.getAbsolutePath() + "/ViolinQCPlot_" + seuratParam_RunID + ".png");
                        File RNAHeatmap = new File(outputFolder.getAbsolutePath() + "/RNAHeatmap_" + seuratParam_RunID + ".png");
                        File ADTHeatmap = new File(outputFolder.getAbsolutePath() + "/ADTHeatmap_" + seuratParam_RunID + ".png");

                        // Each image that exists is passed to setImageURL, in the order written
                        // here: UMAP comparison, modality weights, cell type, RNA and protein
                        // heatmaps.
                        if (UmapImageFile.exists()) {
                            try {
                                results.setImageURL(UmapImageFile.toURI().toURL());

                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (ViolinImageFile.exists()) {
                            try {
                                results.setImageURL(ViolinImageFile.toURI().toURL());

                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (CellTypeHeatmap.exists()) {
                            try {
                                results.setImageURL(CellTypeHeatmap.toURI().toURL());
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (RNAHeatmap.exists()) {
                            try {
                                results.setImageURL(RNAHeatmap.toURI().toURL());
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (ADTHeatmap.exists()) {
                            try {
                                results.setImageURL(ADTHeatmap.toURI().toURL());
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                        try {
                            // Only the images that exist are passed to Utilities_MVP.addImageToLE,
                            // under a title that carries the run ID. A malformed URL shows an
                            // error dialog and processing continues.
                            List<File> images = new ArrayList<>();
                            images.add(UmapImageFile);
                            images.add(ViolinImageFile);
                            images.add(CellTypeHeatmap);
                            images.add(RNAHeatmap);
                            images.add(ADTHeatmap);

                            List<File> keepImages = new ArrayList<>();
                            for (File image : images) {
                                if (image.exists()) {
                                    keepImages.add(image);
                                }
                            }
                            Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
                            Utilities_MVP.addImageToLE(keepImages, sample, "Seurat Images " + seuratParam_RunID, 1, false, true);

                        } catch (MalformedURLException e) {
                            JOptionPane.showMessageDialog(null, "Error!");
                        }

                        try {
                            if (sampleFile.getParentFile().getName().compareTo(getName()) == 0) {
                            }
                        } catch (Exception E) {
                        }
                        // Hand-off to post-processing: clearing multiModalFlag and setting invFlag
                        // and queryElement make the next getElement call schedule removePInode for
                        // this query.
                        multiModalFlag = false;
                        invFlag = true;
                        queryElement = fcmlQueryElement;
                        return results;
                    }
                    // Standard results: cluster count, derived parameters and gates, images, then
                    // gene sets in SeqGeq, and finally the flags for post-processing.
                    if (stdPipeFlag == true && multiModalFlag == false) {
                        //Standard Seurat
                        File nClustFile = new File(outputFolder + "/Estimated_k_" + seuratParam_RunID);
                        if (nClustFile.exists()) {
                            try {
                                kReturned = getMaxLevel(nClustFile.getAbsolutePath());
                                System.out.println("   How many clusters did we find?: k = " + kReturned);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        File derParFile;
                        if (isSeqGeq()) {
                            derParFile = new File(outputFolder + "/PCA_tSNE_Clustering_" + seuratParam_RunID + ".csv");
                        } else {
                            derParFile = new File(outputFolder + "/PCA_tSNE_Clustering_" + seuratParam_RunID + ".R");
                        }
                        if (derParFile.exists()) {
                            try {
                                FJFileRef dpFileRef = FJFileRefFactory.make(derParFile.getAbsolutePath());
                                if(!isSeqGeq()){
                                    RFlowCalculator utility = new RFlowCalculator();
                                    FJFileRef ref = utility.generateDerivedParameterCSVFile(dpFileRef, PluginHelper.getNumTotalEvents(fcmlQueryElement), sampleName, outputFolder.getAbsolutePath());
                                    File finalCsvFile = ref.getLocalFile();
                                    PluginHelper.createClusterParameter(results, "plugin", finalCsvFile);
                                } else {
                                    try {
                                        boolean result = ((CSVSample) FJPluginHelper.getSample(fcmlQueryElement)).mergeDataFile(FJFileRefFactory.make(dpFileRef.toURI()), false, false);
                                        if (!result) {
                                            JOptionPane.showMessageDialog(null, "Failed to merge in " + outputFolder, " error", JOptionPane.ERROR_MESSAGE);
                                            results.setWorkspaceString(Failed);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        JOptionPane.showMessageDialog(null, "Failed to merge in " + outputFolder, " error", JOptionPane.ERROR_MESSAGE);
                                        results.setWorkspaceString(Failed);
                                    }
                                }
                                String derParName = "Seurat_Clusters_" + seuratParam_RunID;
                                List<String> cells = getCellDictTypes(outputFolder);
                                if (kReturned > 0) {
                                    addGatingML(results, derParName, kReturned, cells);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            JOptionPane.showMessageDialog(null, "Failed to create output.", getName() + " error", JOptionPane.ERROR_MESSAGE);
                            results.setWorkspaceString(Failed);
                        }

                        try {
                            if (sampleFile.getParentFile().getName().compareTo(getName()) == 0) {
                            }
                        } catch (Exception E) {
                        }
                        // Only the cluster heatmap, the cell type heatmap and the QC violin plot
                        // are looked for in standard mode.
                        File ClusterHeatmap = new File(outputFolder.getAbsolutePath() + "/ClusterHeatmap_" + seuratParam_RunID + ".png");
                        File CellTypeHeatmap = new File(outputFolder.getAbsolutePath() + "/CellTypeHeatmap_" + seuratParam_RunID + ".png");
                        File vlnQCPlot = new File(outputFolder.getAbsolutePath() + "/ViolinQCPlot_" + seuratParam_RunID + ".png");


                        if (ClusterHeatmap.exists()) {
                            try {
                                results.setImageURL(ClusterHeatmap.toURI().toURL());
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (CellTypeHeatmap.exists()) {
                            try {
                                results.setImageURL(CellTypeHeatmap.toURI().toURL());
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (vlnQCPlot.exists()) {
                            try {
                                results.setImageURL(vlnQCPlot.toURI().toURL());
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                        }

                        try {
                            List<File> images = new ArrayList<>();
                            images.add(ClusterHeatmap);
                            images.add(CellTypeHeatmap);
                            images.add(vlnQCPlot);
                            List<File> keepImages = new ArrayList<>();
                            for (File image : images) {
                                if (image.exists()) {
                                    keepImages.add(image);
                                }
                            }
                            Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
                            Utilities_MVP.addImageToLE(keepImages, sample, "Seurat Images " + seuratParam_RunID, 1, false, true);

                        } catch (MalformedURLException e) {
                            JOptionPane.showMessageDialog(null, "Error!");
                        }

                        // Gene sets are loaded only when the derived parameter file was present
                        // and the host is SeqGeq, after the images.
                        if (derParFile.exists() && isSeqGeq() == true) {
                            UtilitiesIJT.loadClustGeneSetCol(results, "Up", "", "Seurat", kReturned, outputFolder);
                            UtilitiesIJT.loadClustGeneSetCol(results, "Down", "", "Seurat", kReturned, outputFolder);
                        }
                        // Both standard flags are cleared, so all three mode flags are false
                        // afterwards until the dialog sets them again.
                        stdPipeFlag = false;
                        StandardPipeline = false;
                        invFlag = true;
                        queryElement = fcmlQueryElement;
                        return results;
                    }
                    // fin.tsv was found but neither branch matched: only invFlag is set, so
                    // removePInode still runs with the current flags.
                    invFlag = true;
                }
            }
            // Also reached when err.txt exists or fin.tsv is missing; in those cases invFlag is
            // left as it was.
            queryElement = fcmlQueryElement;
            return results;
        }
        // The exported sample file was not found in the output folder, so nothing runs and the
        // empty results are returned.
        JOptionPane.showMessageDialog(null, "Plugin could not write sample file in output folder, opt to change directory checkbox below");
        System.out.println("Sample file did not exits in " + outputFolder);

        return results;
    }

    public static void removePInode(String seuratParam_RunID, SElement queryElement, boolean selTsne, boolean selUmap, boolean wnnUMAP) {
        // Runs on the executor thread that getElement started. The parent population node of the
        // query, or the sample node when there is none, is both where the cluster gates sit and
        // where the plugin node is removed from.
        Sample sample = FJPluginHelper.getSample(queryElement);
        PopNode originalNode = (PopNode) (FJPluginHelper.getParentPopNode(queryElement) == null ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(queryElement));
        originalNode.getGraphSpec().clone(originalNode.getSample());
        ArrayList<String> parNames = new ArrayList<String>();
        // The plotted pair is chosen from the static flags; the arguments only survive when no
        // case matches. runUMAP with WNN off gives UMAP_X_ and UMAP_Y_ plus the run ID. With WNN
        // on and UMAP off no case holds, parNames stays empty and the three flags keep the values
        // passed in.
        if (Seurat.runUMAP && !Seurat.runWeightedNearestNeighbors) {
            parNames.add(0, "UMAP_X_" + seuratParam_RunID);
            parNames.add(1, "UMAP_Y_" + seuratParam_RunID);
            selUmap = true;
            selTsne = false;
            wnnUMAP = false;
        } else if (Seurat.runTSNE && !Seurat.runWeightedNearestNeighbors) {
            parNames.add(0, "tSNE_X_" + seuratParam_RunID);
            parNames.add(1, "tSNE_Y_" + seuratParam_RunID);
            selUmap = false;
            selTsne = true;
            wnnUMAP = false;
        } else if (Seurat.runUMAP && Seurat.runWeightedNearestNeighbors) {
            parNames.add(0, "wnnUMAP_X_" + seuratParam_RunID);
            parNames.add(1, "wnnUMAP_Y_" + seuratParam_RunID);
            selUmap = true;
            selTsne = false;
            wnnUMAP = true;
        } else if (!Seurat.runUMAP && !Seurat.runTSNE && !Seurat.runWeightedNearestNeighbors) {
            parNames.add(0, "PC_1_" + seuratParam_RunID);
            parNames.add(1, "PC_2_" + seuratParam_RunID);
            selUmap = false;
            selTsne = false;
            wnnUMAP = false;
        }


        // In SeqGeq the sample's analytic parameters are exported before the figures are built
        // from them.
        if (isSeqGeq()) {
            originalNode.getSample().exportAnalyticParameters();
        }

        PopNode parentNode = (PopNode) (FJPluginHelper.getParentPopNode(queryElement) == null ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(queryElement));
        String clustPopNodeName = "SeuratClusters" + seuratParam_RunID;

        // Finds the gate created by addGatingML by its id, ignoring case. findFirst().get() throws
        // NoSuchElementException when it is missing, as when kReturned was 0 and no gates were
        // added. The task then ends there and the plugin node is not removed.
        AppNode clustersNode = (AppNode) parentNode.getActualChildren().stream()
                .filter(appNode -> appNode.getName().equalsIgnoreCase(clustPopNodeName)).findFirst().get();

        // Each child of the clusters gate becomes one overlay, taken in the node's child order.
        NodeList clusters = new NodeList(clustersNode.getActualChildren());

        try {
            // Builds the figures for the chosen pair. A failure is printed and does not stop the
            // overlays or the removal.
            UtilitiesIJT.addFiguresToLE(parNames, sample, clustersNode, "Seurat Results " + seuratParam_RunID, 30, true, true, queryElement, selTsne, wnnUMAP, selUmap);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // One overlay per cluster node
        int counter = 0;
        // Overlays and the legend are made only for a UMAP or tSNE pair. counter passes each
        // cluster's 0-based position to createOverlay, and a failing overlay is printed while the
        // loop moves on.
        if (selUmap || selTsne){
            for (AppNode aNode : clusters) {
                try {
                    UtilitiesIJT.createOverlay(parNames, sample, aNode, "Seurat Results " + seuratParam_RunID, 30, false, "Seurat_Clusters_" + seuratParam_RunID, queryElement, selTsne, selUmap, wnnUMAP, counter);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                counter++;
            }

            try {
                UtilitiesIJT.formatLegend(parNames, sample, parentNode, "Seurat Results " + seuratParam_RunID, 30, false, "Seurat_Clusters_" + seuratParam_RunID, queryElement, selTsne, selUmap, wnnUMAP);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        try {
            // The thread waits one second after the figure calls return and before the plugin node
            // is removed.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Removal comes last, after the figures and overlays are built. The plug-in node taken is
        // the one of this run: its name carries the run ID, as getName gives it.
        ExternalPopNode pluginNode = (ExternalPopNode) parentNode.getChildren().stream().filter(appNode -> appNode instanceof ExternalPopNode && appNode.getName().contains("Seurat_ID_" + seuratParam_RunID)).findFirst().get();
        // Removes the first ExternalPopNode child whose name contains "Seurat_ID_" plus the run
        // ID. As with the gate lookup, get() throws when no such node exists.
        parentNode.removeAnalysisNode(pluginNode);

    }

}
