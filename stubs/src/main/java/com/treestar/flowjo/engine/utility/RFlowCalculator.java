// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.flowjo.engine.utility;

import com.treestar.flowjo.engine.EngineManager;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.LocalFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Runs an R script in batch mode and turns the derived parameters it wrote into a CSV for the host. */
public class RFlowCalculator {
    protected File fScriptFile;
    private File rOutFile;

    /** Runs R in batch mode on fScriptFile (named scriptFileName) in its folder and waits for it. */
    public void executeRBatch(String scriptFileName) throws IOException, InterruptedException {
        File folder = fScriptFile.getAbsoluteFile().getParentFile();
        String base = scriptFileName.endsWith(".R") ? scriptFileName.substring(0, scriptFileName.length() - 2) : scriptFileName;
        rOutFile = new File(folder, base + ".Rout");
        Process p = new ProcessBuilder(System.getProperty("fj.r.command", "R"), "CMD", "BATCH", "--no-save", "--no-restore",
                scriptFileName, rOutFile.getName())
                .directory(folder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        p.waitFor();
    }

    /** Gives the last run's R output a .txt name that any viewer opens; null when there is none. */
    public File renameROutFile() {
        if (rOutFile == null || !rOutFile.exists()) {
            return null;
        }
        File renamed = new File(rOutFile.getPath() + ".txt");
        try {
            Files.move(rOutFile.toPath(), renamed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return null;
        }
        rOutFile = renamed;
        return renamed;
    }

    public static boolean isWindows() {
        return EngineManager.isWindows();
    }

    /**
     * Writes the derived-parameter table the script wrote (CSV text, one row per event) as
     * folder/sampleName.DerivedParameters.csv. Fails when its rows are not one per event.
     */
    public FJFileRef generateDerivedParameterCSVFile(FJFileRef derivedFile, int events, String sampleName, String folder) throws IOException {
        List<String> lines = Files.readAllLines(derivedFile.getLocalFile().toPath());
        lines.removeIf(String::isBlank);
        if (lines.size() - 1 != events) {
            throw new IOException("Derived parameters have " + (lines.size() - 1) + " rows for " + events + " events");
        }
        File csv = new File(folder, sampleName + ".DerivedParameters.csv");
        Files.write(csv.toPath(), lines);
        return new LocalFile(csv.getAbsolutePath());
    }
}
