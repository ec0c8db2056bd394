package logic;

import com.treestar.flowjo.engine.EngineManager;
import com.treestar.flowjo.engine.utility.RFlowCalculator;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.numberfields.FJFormattedTextField;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills the Seurat.Loader.R template resource with paths and options and runs it in R through
 * RFlowCalculator. Status and progress are static, so they are shared by all instances.
 */
public class LoadSeuratRCalc extends RFlowCalculator {

    /** The static string for name of the script file */
    private static final String scriptTemplatePath = "Seurat.Loader.R";

    /** All static strings to pass on booleans */
    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";

    /** A boolean for knowing when the script has been interrupted */
    private static boolean interrupted = false;
    /** The static initial string for status assessment. Set to "Ready". */
    public static String status = "Ready";
    /** The static initial int for progress assessment. */
    private static int progress = 0;
    /** The maximum progress value. Here set to 100. */
    private int progressMax = 100;

    /** The static boolean for indeterminate status. */
    private static boolean indeterminate = false;

    /** Placeholder flag. */
    public static boolean placeHolder = false;

    /** Used to keep self informed as to the state of the calculator. */
    public static boolean done = false;


    public LoadSeuratRCalc() {

    }


    /**
     * Builds the script, writes it to outputFolder and runs it. It returns the expected output CSV
     * path, or null if the template could not be read. R failures are only printed, and the flags
     * are still set to done.
     */
    public File runCalc(File files, String sampleNames, String selectedClassifier, String applyOn, HashMap<String, String> controlID,  HashMap<String, String> batchID, String outputFolder, long timestamp, ArrayList<FJFormattedTextField> batchList) {

        indeterminate = true;
        // A new run is not done until it ends.
        done = false;
        status = "Ready";
        // The extensions are removed as plain text wherever they occur.
        sampleNames = sampleNames.replace(".ExtNode", "").replace(".fcs", "").replace(".LMD", "").trim();


        File outputFolderFile = new File (outputFolder);
        StringWriter scriptWriter = new StringWriter();
        File rScriptOutput = createScript(files, sampleNames, selectedClassifier, applyOn, controlID, batchID, scriptWriter , outputFolderFile, timestamp, batchList);


        if (rScriptOutput == null) {

            return null;
        }


        // The millisecond suffix keeps script names distinct across runs. Spaces are replaced
        // because the name is passed to the R batch call.
        String scriptFileName = "RScript.SeuratLoader." + System.currentTimeMillis() + ".R";
        scriptFileName = scriptFileName.replaceAll(" ", "_");


        try {
            fScriptFile = new File(outputFolder, scriptFileName);
            FileUtil.write(fScriptFile, scriptWriter.toString());

            executeRBatch(scriptFileName);

            status = "ya done";

        } catch (Exception e) {
            e.printStackTrace();
        }

        progress = 80;
        indeterminate = false;
        done = true;
        return rScriptOutput;
    }
    /**
     * Copies the template line by line, replacing placeholder tokens. The output file name is the
     * parent folder path flattened by fixFileName. For example, "/data/run 1" becomes
     * "_data_run_1.SeuratLoader.csv".
     */
    private static File createScript(File files, String sampleNames, String selectedClassifier, String applyOn,  HashMap<String, String> controlID,  HashMap<String, String> batchID, StringWriter scriptWriter, File outputFolderFile, long timestamp, ArrayList<FJFormattedTextField> batchList) {
        /*set up variables to pass*/
        indeterminate = true;
        InputStream scriptStream = LoadSeuratRCalc.class.getResourceAsStream(scriptTemplatePath);

        String outFileName =  new StringBuilder().append(fixFileName(String.valueOf(files.getParentFile()))).append(".SeuratLoader").append(".csv").toString();
        File outFile = new File(outputFolderFile, outFileName);
        outFileName = outFile.getAbsolutePath();

        String dataFilePathParent = files.getParent();
        String tempDirPath = null;
        try {
            // This makes a temp folder under a path that ends in .csv. The result is not used; a
            // failure is only printed.
            new File(outFileName+"/temp").mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String timer = String.valueOf(timestamp);


        // applyOn is replaced with its absolute path inside the output folder when that file
        // exists. Otherwise it becomes NONE, so the script never gets a path that is missing.
        if (!("NONE".compareTo(applyOn) == 0)) {
            File applyOnFile = new File(outputFolderFile, applyOn);
            if (applyOnFile.exists()) {
                applyOn = applyOnFile.getAbsolutePath();
            } else {
                applyOn = "NONE";
            }
        }



        String outFil = outFile.getParent();




        // sanitize everything and do pathname replacement
        String outFolder = null;
        String fileString = LoadSeurat.sanitize(files.getAbsolutePath());
        // R needs forward slashes. On platforms other than Windows outFolder stays null, but it is
        // only printed.
        if (EngineManager.isWindows()) {
            outFileName = outFileName.replaceAll("\\\\", "/");
        }
        if (EngineManager.isWindows()) {
            fileString = fileString.replaceAll("\\\\", "/");
        }
        if (EngineManager.isWindows()) {
            outFil = outFil.replaceAll("\\\\", "/");
        }

        if (EngineManager.isWindows()) {
            dataFilePathParent = dataFilePathParent.replaceAll("\\\\", "/");
        }
        if (EngineManager.isWindows()) {
            outFolder = outputFolderFile.toString().replaceAll("\\\\", "/");
        }
        System.out.println("What is the outFileName?: "+ outFileName);
        System.out.println("What is the dataFilePathParent?: "+ dataFilePathParent);
        System.out.println("What is the outFolder?: "+ outFolder);
        System.out.println("What is the outFil?: "+ outFil);
        System.out.println("What is the outputFolder?: "+ outputFolderFile);

        BufferedReader rTemplateReader = null;
        try {
            // scriptStream is null when the template resource is missing. The reader is built
            // anyway and fails on the first read, which leaves an empty script.
            rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream)); //this is the actual template
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        try {
            String scriptLine;
            while ((scriptLine = rTemplateReader.readLine()) != null) {
                // Token order matters where tokens overlap: SG_OUTPUT_DIRECTORY_PATH must be
                // replaced before SG_OUTPUT_DIR. Otherwise the shorter token would eat the prefix
                // of the longer one.
                scriptLine = scriptLine.replace("IS_WINDOWS", String.valueOf(isWindows()).toUpperCase());
                scriptLine = scriptLine.replace("SG_ROBJ", fileString);
                scriptLine = scriptLine.replace("SG_OUTPUT_DIRECTORY_PATH", LoadSeurat.sanitize(outFil ));
                scriptLine = scriptLine.replace("FJ_SAMPLE_NAME", sampleNames );
                scriptLine = scriptLine.replace("SG_RUNID", Seurat.seuratParam_RunID);
                scriptLine = scriptLine.replace("FJ_APPLY_ON", applyOn);
                progress ++;
                scriptLine = scriptLine.replace("FJ_OVERLAY_PLOTS", timer);
                progress ++;
                scriptLine = scriptLine.replace("SG_MODEL", selectedClassifier);
                // This uses the unsanitized path, while SG_OUTPUT_DIRECTORY_PATH above gets the
                // sanitized one.
                scriptLine = scriptLine.replace("SG_OUTPUT_DIR", outFil);


                // Progress is reset to 50 on every line, so the increments above never build up.
                progress = 50;
                scriptWriter.append(scriptLine).append('\n');

            }
        } catch (Exception e) {
            e.printStackTrace();
            interrupted = true;
        }

        if (rTemplateReader != null) {
            try {
                rTemplateReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            interrupted = true;
        }
        progress = 70;
        return outFile;
    }
    /**
     * Replaces characters that are not allowed in file names with underscores. This includes path
     * separators, so a full path becomes a single name.
     */
    public static String fixFileName(String fileName) {
        fileName = fileName.replaceAll(" ", "_");
        fileName = fileName.replaceAll("/", "_");
        fileName = fileName.replaceAll("\\\\", "_");
        fileName = fileName.replaceAll("\\:", "_");
        fileName = fileName.replaceAll("\\*", "_");
        fileName = fileName.replaceAll("\\?", "_");
        fileName = fileName.replaceAll("\"", "_");
        fileName = fileName.replaceAll("\\|", "_");
        return fileName;
    }
    /** Interrupt the RScript. */
    public static void interrupt() {
        interrupted = true;
    }
    /**
     * Return the current status string of the calculator.
     * @return the current status string.
     */
    public static String getStatus() {
        return status;
    }

    /** Return true once the calculator has finished its run. **/
    public boolean getProgress() { return done;}

    public int getProgressMax() {
        return progressMax;
    }

    /**
     * Return true if the current status of the calculator is indeterminate.
     * @return true if the current status of the calculator is indeterminate.
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }
}
