/*
 * Workspace plugin that, when the host asks for its server URL, lets the user pick an .rda file
 * and a model, runs an R script through LoadSeuratRCalc on a background pool, and then loads the
 * resulting CSV matrix into the workspace. getServerUrl guards FilePicker with the runLock flag.
 * FilePicker clears that flag on cancel or on a failed folder create, and sets it after starting a
 * run. Two pooled tasks share a lock, a one-slot frame array and the timestamped work folder: the
 * first shows a wait window and runs R, and the second blocks on the first's Future, then opens
 * the imports folder and hands Seurat_DataMatrix.csv to the workspace. The remaining helpers read
 * a cell-type dictionary CSV and a cluster-level file, and build GatingML range gates on the
 * Seurat_Cluster dimension.
 */
package logic;

import com.treestar.flowjo.application.flowdx.FlowCAPUtil;
import com.treestar.flowjo.application.workspace.SampleAddingThread;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.WorkspacePluginInterface;
import com.treestar.lib.file.ExtensionFileFilter;
import com.treestar.lib.file.FileChooserRequest;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.numberfields.FJFormattedTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class LoadSeurat implements
        WorkspacePluginInterface {

       /* The implemented interfaces are what give your class its abilities*/



    public static final String pluginVersion = "0.0p02";
    public static final String pluginName = "LoadSeurat";

    /**
     * Same text as the sentinel that LoadSeuratRCalc.createScript uses when no apply-on file is
     * found in the work folder.
     */
    public static final String NONE = "NONE";
    /**
     * Used only as the chooser's start folder, and only when it is non-null and non-empty.
     */
    private String dataLocation = null;
    /**
     * Replaced by a fresh empty list each time a file is picked in FilePicker.
     */
    private List<String> LoadSeuratInput = null;

    /**
     * Fixed pixel sizes for labels, fields, combo boxes and panes, exposed as public constants.
     */
    public static final int fixedLabelH = 25;
    public static final int fixedFieldW = 60;
    public static final int fixedLabelW2 = 90;
    public static final int fixedLabelW = 65;
    public static final int fixedToolTipW = 300;
    public static final int labelW = 400;
    public static final int labelH = 25;
    public static final int parSelPaneH = 300;
    public static final int parSelPaneW = 400;
    public static final int fixedComboH = 25;
    public static final int fixedComboW = 120;
    public static final int fixedFieldH = 25;

    /**
     * Both maps go to runCalc as they stand; nothing in this class puts entries into them.
     */
    private HashMap<String, String> controlID = new HashMap<String, String>();
    private HashMap<String, String> batchID = new HashMap<String, String>();

    private static Icon myHiResIcon = null;
    /**
     * Classpath resource path passed to getIcon for the dialog icon, which is scaled to 140 by 140
     * pixels.
     */
    private static String imageLoc = "images/HiResIcon.png";
    private FJCheckBox fControlCheckbox = null;
    private FJFormattedTextField textfield = null;
    private boolean fControl = false;

    /** Error string for unexpected errors. */
    public static final String Failed = "Failed";

    /** Message that a selection cannot be repeated. */
    public static final String NoRepeat = "Cannot repeat";

    /** Constant string for the gating ML parameter name. */
    public static final String cellIdParName = "CellId";

    /** The location of the output file for a run. */
    protected String fRoutFile = "";

    /**
     * FilePicker replaces this panel each time a file is picked, so rows from an earlier call do
     * not build up.
     */
    public JPanel componentList = new JPanel(new GridBagLayout());
    public ArrayList<FJCheckBox> checkControl = new ArrayList<FJCheckBox>();
    /**
     * Handed to runCalc together with the two ID maps.
     */
    public ArrayList<FJFormattedTextField> batchList = new ArrayList<FJFormattedTextField>();


    /**
     * getElement writes this into the Prefs element only when it is non-null and non-empty.
     */
    private String opened;        // Notes whether a session was opened already.

    /**
     * Saved by getElement under the key "runRun".
     */
    private boolean runRan = false;
    /**
     * Guard read by getServerUrl: while it is true, calls there skip FilePicker. FilePicker sets
     * it false on cancel or on a failed folder create, and true after a run has been started.
     */
    private boolean runLock = false;

    private boolean interrupted = false;


    private static ImageIcon gifIcon = null;
    private Object InputStream;
    /**
     * Kept as a field, so a getMaxLevel call that finds no integer line returns the value from the
     * previous call, or 0 before any call.
     */
    private int kReturned = 0;
    private SElement fcmlQueryElement = null;
    /**
     * Holds "None" until the user presses OK, then holds the combo item that createScript puts in
     * place of SG_MODEL.
     */
    private String selectedClassifier = "None";
    public static String seuratParam_RunID = "";

    /**
     * FilePicker fills this element with the "data" path and passes it to the workspace loader,
     * whatever SElement argument it was called with.
     */
    protected SElement element = new SElement("LoadSeurat");

    /**
     * Shows a file chooser for .rda files and then a confirm dialog with a model combo box. On OK
     * with a file picked, it starts the R run on a background pool and returns false. On cancel,
     * when no file was picked, or when no work folder can be made beside it, it returns true. The
     * el argument is not read; the instance element is used instead.
     */
    public boolean FilePicker(SElement el) {

        // declare a FileChooserRequest for picking the Seurat object
        FileChooserRequest chooser = new FileChooserRequest();
        // add title to my file chooser
        chooser.title = new DictKey("Select Seurat RDA for Loading into SeqGeq");
        // filter by extension so that only .rda files can be picked
        ExtensionFileFilter RDAFilter = new ExtensionFileFilter(new DictKey("fj.document.type.fcs"), true, new String[]{".rda",});

        // Only names ending in .rda can be picked.
        chooser.filter = RDAFilter;
        chooser.saveFile = false;
        chooser.filesOnly = true;
        chooser.multiple = true;

        // Start the chooser in the data location, if one is known.
        if (dataLocation != null && !dataLocation.isEmpty()){
            File dataDir = new File(dataLocation);
            chooser.startLocation = new LocalFile(dataDir.getAbsolutePath());
        }

        JPanel panelMain = new JPanel(new BorderLayout());
        panelMain.setSize(66,600);
        String leftSpaceTitle = "                   ";
        FJLabel leftSpaceLabel = new FJLabel(UtilitiesIJT.makeHTMPar(leftSpaceTitle, 32, 9, "right", false));
        String leftTitle = "Select Model";
        FJLabel leftLabel = new FJLabel(UtilitiesIJT.makeHTMPar(leftTitle, 32, 9, "left", true));
        String middleSpaceTitle = "            ";
        FJLabel middleSpaceLabel = new FJLabel(UtilitiesIJT.makeHTMPar(middleSpaceTitle, 10, 9, "right", false));
        HBox topComponentsBox = new HBox(new Component[]{Box.createHorizontalGlue(), leftSpaceLabel, leftLabel, middleSpaceLabel, Box.createHorizontalGlue() });

        // A null result means nothing was picked. The dialog below is then still shown, but with
        // an empty panel, and the method returns true whatever the user clicks.
        File files = UtilitiesIJT.browseForFile(chooser);

        JScrollPane scrollPanel = null;
        // The combo box is built before the null check because getSelectedItem is read from it
        // after the dialog closes.
        ArrayList<String> classifiers = new ArrayList<String>();
        classifiers.add("None");
        classifiers.add("huPBMC");
        classifiers.add("mmLiver");
        classifiers.add("mmLN-Spleen");
        FJComboBox classifiersComboxBox = new FJComboBox(classifiers.toArray());

        if (files != null) {

            LoadSeuratInput = new ArrayList<String>();

            componentList = new JPanel(new GridBagLayout());
            int gridRow = 0;
            // The combo box was already built from this list's array, so these later additions do
            // not change its items.
            classifiers.add("None");
            classifiers.add("huPBMC");
            classifiers.add("mmLiver");
            classifiers.add("mmLN-Spleen");
            FJLabel classifierTitle = new FJLabel("Model: ");
            componentList.add(classifierTitle, UtilitiesIJT.addGBC(gridRow, 0, 1, 0.3, 1.0, GridBagConstraints.HORIZONTAL));
            classifiersComboxBox.setName("ParameterComboBox");
            HBox classifierBox = new HBox(new Component[]{Box.createHorizontalGlue(), classifierTitle, classifiersComboxBox, Box.createHorizontalGlue() });
            componentList.add(classifierBox, UtilitiesIJT.addGBC(gridRow, 1, 1, 0.7, 1.0, GridBagConstraints.HORIZONTAL));

            gridRow++;

            componentList.setSize(133, 625);
            scrollPanel = new JScrollPane(componentList);
            scrollPanel.createVerticalScrollBar();
            // The vertical bar is always shown and horizontal scrolling is never offered.
            scrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPanel.validate();
            scrollPanel.setMinimumSize(new Dimension(65, 400));
            scrollPanel.setPreferredSize(new Dimension(65,400));

            FJLabel space00 = new FJLabel(UtilitiesIJT.makeHTMPar("<br/>&nbsp;",400,9,"left", false));
            space00.setHorizontalTextPosition(SwingConstants.LEFT);
            FJLabel citation = new FJLabel(UtilitiesIJT.makeHTMPar("To learn more about SeqGeq, check out our ever evolving technical documentation, here:",400,9,"left", false));
            FJLabel docsLink = UtilitiesIJT.makeCLink("https://docs.flowjo.com/seqgeq", citation);

            // Vertical glue at both ends keeps the stacked components centred in the dialog.
            VBox concatComponentBox = new VBox(new Component[]{Box.createVerticalGlue(), topComponentsBox, scrollPanel, space00, citation, docsLink, Box.createVerticalGlue() });
            panelMain.add(concatComponentBox);

        }

        // The dialog is modal, so this call blocks until the user presses OK or Cancel.
        int option = JOptionPane.showConfirmDialog (null, panelMain , getName() + " v" + getVersion(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getIcon(imageLoc, 140));
        // A run starts only when the user pressed OK and a file was picked; every other outcome
        // goes to the else branch.
        if(option == JOptionPane.OK_OPTION && files != null){
            /*Read the chosen model*/
            selectedClassifier = (String) classifiersComboxBox.getSelectedItem();

            System.out.println("What are the names of my files?:");
            System.out.println("file: "+ files.getName());
            // This millisecond value names the work folder and is also given to runCalc, where it
            // replaces FJ_OVERLAY_PLOTS in the template.
            long timeStamp = System.currentTimeMillis();
            // createScript looks for this name inside the work folder; if no such file exists
            // there, it replaces the name with "NONE".
            String applyOn = ".LoadSeurat.csv.viDF.RData";
            LoadSeuratRCalc calculator = new LoadSeuratRCalc();


            // The work directory name carries the millisecond timestamp, so each run gets a fresh
            // folder next to the picked file. If mkdir fails, the user is told and nothing runs.
            String workDirPath = null;
            try {
                // mkdir returns false when the folder already exists or the parent folder cannot
                // be written to.
                if (!new File(files.getParent() + "/SeuratLoader_WD_"+timeStamp).mkdir()) {
                    JOptionPane.showMessageDialog(null, "Could not create a work folder in " + files.getParent(), getName() + " error", JOptionPane.ERROR_MESSAGE);
                    runLock = false;
                    endSession();
                    return true;
                }
                workDirPath = files.getParent()+"/SeuratLoader_WD_"+timeStamp;
            } catch (Exception e) {
                e.printStackTrace();
            }

            String outputFolderPath = workDirPath;
            // Two threads are needed: one runs R while holding the lock, and the other waits for
            // that task to end.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            // Only the first task takes this lock. The second task orders itself after the first
            // through Future.get.
            ReentrantLock lock = new ReentrantLock();
            // A one-slot array lets the lambda store the frame, because captured locals must be
            // effectively final. The second task reads the slot only after get returns, and
            // Future.get makes the first task's write visible to it.
            final JFrame[] waiter = new JFrame[1];
            System.out.println("What is the value of the batchID?:");
            System.out.println(batchID);

            // The Future is kept so the second task can wait on it.
            Future<?> rRun = executor.submit(() -> {
                lock.lock();
                try {
                    waiter[0] = WaitWin();
                } finally {
                    // Placed in finally so the R run still happens even if building the wait
                    // window throws.
                    calculator.runCalc(files /* selected RDA file */, "sampleName", selectedClassifier /* Seurat model to predict with */, applyOn /* file to apply prediction to */, controlID, batchID, outputFolderPath, timeStamp, batchList);
                    lock.unlock();
                }
            });
            // This task waits until the first task has ended, and only then reads the output,
            // whichever of the two starts first.
            executor.submit(() -> {
                try {
                    // Blocks until the first task ends. An exception from that task is printed,
                    // and this task then goes on.
                    rRun.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                // the R run has finished, so close the waiting window
                waiter[0].dispose();
                System.out.println("R Script Completed Successfully");
                // Rebuilt from the same parent and timestamp, so it names the subfolder of the
                // work folder the first task wrote into.
                File importsFolder = new File(files.getParent()+"/SeuratLoader_WD_"+timeStamp+ "/SeqGeq_imports");
                Desktop desktop = Desktop.getDesktop();
                try {
                    // Desktop.open throws IllegalArgumentException for a missing folder, so a run
                    // that produced no imports folder skips loading and goes to the error dialog.
                    desktop.open(importsFolder);

                    System.out.println("set output folder: "+ importsFolder);
                    System.out.println("What is the element being create?: "+ element);
                    if (!element.equals("0011")) {
                        File data = new File(importsFolder+"/Seurat_DataMatrix.csv");
                        // Records the absolute CSV path under "data" on the element that is then
                        // passed to the loader.
                        element.setString("data", data.getAbsolutePath());
                        String[] samplePaths = {data.getAbsolutePath()};
                        Workspace[] worker = Workspace.class.getEnumConstants();
                        SampleAddingThread.SamplesLoadedCallback callback = new SampleAddingThread.SamplesLoadedCallback(){
                            @Override
                            public void samplesLoaded() {

                            }
                        };
                        System.out.println("what is the element?: "+element);


                        File sampleToDocPane = new File(importsFolder,"/DerivedPar.csv");



                        FlowCAPUtil flowcapUtil = new FlowCAPUtil();
                        System.out.println("You made it past the merging?");
                        // Hands the element and the single CSV path to the workspace so the matrix
                        // is added as a sample.
                        FJPluginHelper.loadSamplesIntoWorkspace(element, samplePaths);

                    }
                } catch (IOException | IllegalArgumentException e1) {
                    // A missing imports folder or data file: the run failed.
                    e1.printStackTrace();
                    // Points the user to err.txt in the timestamped work folder.
                    JOptionPane.showMessageDialog(null, "Something went wrong. See the work folder for the 'err.txt' file", getName() + " error", JOptionPane.ERROR_MESSAGE);
                }
            });

            // shutdown lets both queued tasks finish but does not wait for them, so FilePicker
            // returns while R may still be running.
            executor.shutdown();
            // Set so that later getServerUrl calls do not reopen the picker.
            runLock = true;

            endSession() ;
            return false;
        }else {
            // Clearing the flag lets the next getServerUrl call open the picker again.
            runLock = false;
            endSession() ;
            return true;
        }
    }

    @Override
    public String getName() {
        // Returns a literal, which is also used in every dialog title.
        return "LoadSeurat";
    }

    /**
     * Escapes spaces with a backslash and turns , < > & and double quotes into underscores; null
     * or empty input gives "". Example: "my data, v2.rda" becomes "my\ data_\ v2.rda".
     */
    public static String sanitize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Spaces are handled first, and no later step touches backslashes, so the added escapes
        // survive.
        text = text.replaceAll(" ", "\\\\ ");
        text = text.replaceAll(",", "_");
        text = text.replaceAll("<", "_");
        text = text.replaceAll(">", "_");
        text = text.replaceAll("&", "_");
        text = text.replaceAll("\"", "_");
        return text;
    }

    @Override
    public String getServerUrl() {
        // Each call from the host opens the picker only while runLock is false, and it blocks
        // until the modal dialog closes. The same local URL is returned either way.
        System.out.println("You're in the - 'getServerUrl' - method");
        System.out.println("what is the runLock set to in ServerUrl?: "+ runLock);
        if (!runLock){
            runLock = true;
            FilePicker(element);
        }

        return "http://localhost:8080/ServerPluginTest";
    }


    @Override
    public SElement getElement() { // this is a method that you inherit from the Interface
        System.out.println("You're in the - 'getElement' - method");
        // Builds a fresh Prefs element on each call, stamped with the current time.
        SElement pluginPrefs = new SElement("Prefs");

        if (opened != null && !opened.isEmpty()) {
            pluginPrefs.setString("opened", opened);
        }

        pluginPrefs.setString("TimeStamp", new Timestamp(System.currentTimeMillis()).toString());
        pluginPrefs.setBool("runRun", runRan);


        System.out.println(pluginPrefs.toString());
        return pluginPrefs;
    }

    @Override
    public boolean openWorkspace(SElement workspaceElement) { // this is a method that you inherit from the Interface
        System.out.println("You're in the - 'openWorkspace' - method");

        // Always returns false; the workspace element is not read.
        return false;
    }

    @Override
    public void save(SElement workspaceElement) { // this is a method that you inherit from the Interface
// no need to implement
        System.out.println("You're in the - 'save' - method");
    }


    /**
     * Only prints; FilePicker calls it on every exit path.
     */
    public void endSession(){
        System.out.println("You're in the - 'endSession' - method");
    }
    public String getVersion(){
        System.out.println("You're in the - 'getVersion' - method");
        return pluginVersion;
    }

    /**
     * Loads the resource on every call, because the cache variable is local. It returns null when
     * the resource is not found.
     */
    public Icon getIcon (String iconString, int imScale){
        ImageIcon myIcon = null;
        if (myIcon == null) {
            URL url = this.getClass().getClassLoader().getResource(iconString);
            if (url != null) {
                myIcon = new ImageIcon(url);
            }
        }

        if (myIcon != null) {
            // Scaled to a square of imScale pixels, so an imScale of 140 gives a 140 by 140 image
            // whatever the source shape.
            myIcon = new ImageIcon(myIcon.getImage().getScaledInstance(imScale, imScale, Image.SCALE_SMOOTH));
        }
        return myIcon;
    }

    /**
     * Stores the result in the shared static field gifIcon. A missing resource gives a null URL
     * passed to ImageIcon.
     */
    public static ImageIcon gifIconifier(String iconLocation) {
            URL gifUrl = LoadSeurat.class.getClassLoader().getResource(iconLocation);
            gifIcon = new ImageIcon(gifUrl);
        return gifIcon;
    }
    /**
     * Shows a 400 by 400 frame at screen position 600,300 with the animated image.
     * DISPOSE_ON_CLOSE means the user closing it only closes the window; otherwise the second task
     * disposes it once R ends.
     */
    public JFrame WaitWin() {

        JFrame waitFrame = new JFrame();
        JLabel waitGif = new JLabel(gifIconifier("images/Logo_3D_Fast.gif"));

        waitFrame.add(waitGif);
        waitGif.setHorizontalAlignment(SwingConstants.CENTER);

        waitFrame.setTitle("Loading Seurat DataFrame - Please Wait");
        waitFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        waitFrame.isAlwaysOnTop();
        waitFrame.setSize(400,400);
        waitFrame.getContentPane().setLocation(400 , 400);
        waitFrame.setLocation(600, 300);
        waitFrame.setVisible(true);
        return waitFrame;

    }

    /**
     * Returns the first entry in the listing whose name ends in .csv and contains CellType_Dict,
     * or null if there is none. listFiles gives no set order, so when several files match, any one
     * of them may be returned.
     */
    private File getCellDictFile(File dir) {
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(".csv") && file.getName().contains("CellType_Dict")) {
                return file;
            }
        }
        return null;
    }

    /**
     * Collects the first column of each data row. Empty rows are skipped, and on a read error it
     * returns whatever was gathered before the error. Example: rows "Type,Id", "T cell,1", "B
     * cell,2" give [T cell, B cell].
     */
    private List<String> getCellDictTypes(File dir) {
        File cellDict = getCellDictFile(dir);
        List<String> cellTypes = new ArrayList<String>();

        try {
            CSVReader reader = new CSVReader( new FileReader(cellDict) );
            List<String[]> entries = reader.readAll();
            // Starting at 1 skips the header row.
            for (int i=1; i<entries.size(); i++) {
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


    /**
     * Returns the first line of the file that parses as an int, skipping lines that do not parse.
     * Example: lines "level", "12", "30" give 12. A line with spaces such as " 7" does not parse
     * and is skipped.
     */
    private int getMaxLevel(String maxClustLevel) {
        BufferedReader sampleFileReader = null;
        try {
            sampleFileReader = new BufferedReader(new FileReader(maxClustLevel));
            boolean keepReading = true;
            while(keepReading) {
                String line = sampleFileReader.readLine();
                if (line == null) {
                    // The break ends the loop at end of file whatever the flag holds.
                    keepReading = true;
                    break;
                }
                try {
                    kReturned =  Integer.parseInt(line);
                    break;
                } catch (Exception e) {
                    // try the next line
                }
            }
        } catch (IOException e) {
            // fall through and return the last value read
        } finally {
            // Closed in finally, so the reader is released after a successful parse as well as
            // after an error.
            if (sampleFileReader != null) {
                try {
                    sampleFileReader.close();
                } catch (IOException e) {
                }
            }
        }


        return kReturned;
    }
    /**
     * Add one GatingML range gate per cell population on the Seurat_Cluster dimension.
     * @param result - result to which gates will be added.
     * @param cells - list of cell population names.
     */
    public static void addGatingML(ExternalAlgorithmResults result, List<String> cells) {
        // Gives each name a gate from counter minus 0.4 to counter plus 0.4, so cluster codes 1,
        // 2, 3 and so on each fall in exactly one gate, with gaps in between. Example: [T, B]
        // gives T a gate from 0.6 to 1.4 and B a gate from 1.6 to 2.4. An empty list still sets a
        // Gating-ML element, but one with no gates.
        SElement gate = new SElement("gating:Gating-ML");

        int counter = 1;

        for (String className: cells) {
                SElement rangeGateElem = new SElement("gating:RectangleGate");
                rangeGateElem.setString("gating:id", className);
                gate.addContent(rangeGateElem);
                SElement dimElem = new SElement("gating:dimension");
                dimElem.setDouble("gating:min", counter - .4);
                dimElem.setDouble("gating:max", counter + .4);
                rangeGateElem.addContent(dimElem);
                SElement fcsDimElem = new SElement("data-type:fcs-dimension");
                fcsDimElem.setString("data-type:name","Seurat_Cluster");
                dimElem.addContent(fcsDimElem);
                counter++;
        }

        // The result receives the serialized XML text, not the element itself.
        result.setGatingML(gate.toString());

    }
}
