/*
 * Builds an R script for a Seurat run by reading a template resource line by line and replacing
 * placeholder tokens with paths and settings. It then writes the script to the output folder and
 * runs it through the inherited R batch executor. runAlg cleans the sample name and has
 * createAlgScript fill a shared StringWriter. It writes and executes that text only after
 * createAlgScript returns a non-null file. Run settings are read from static fields on Seurat, so
 * they must be in place before runAlg is called; two of those flags pick the multimodal, standard
 * or alternate template branch.
 */
package logic;

import com.treestar.flowjo.engine.EngineManager;
import com.treestar.flowjo.engine.utility.RFlowCalculator;
import com.treestar.lib.file.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Derived calculator for Seurat. Here we prepare the Seurat R template based on
 * the input file and selected params, then execute it.
 */
public class SeuratRFlowCalc extends RFlowCalculator {
	/**
	 * Classpath resource name, resolved relative to this class's package by getResourceAsStream;
	 * the multimodal and standard branches read their template from it.
	 */
	private static final String scriptTemplatePath = "Seurat_QC_Template.R";
	/**
	 * Template read by the branch where neither pipeline flag is set; that branch fills a smaller
	 * token set, including FJ_OUTS and FJ_PARAMS_LIST.
	 */
	private static final String scriptTemplatePathAlt = "Seurat_QC_Template.R";
	private static final String scriptTemplatePathDEG = "Seurat_QC_Template.R";
	/**
	 * R logical literals substituted into the template, so a replaced token is already valid R.
	 */
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";

	public SeuratRFlowCalc() {
	}

	/**
	 * Create the R script for this run, write it to the output folder and execute it.
	 * 
	 * @param sampleFile                 - input data file
	 * @param sampleName                 - name of sample, used as the script filename
	 * @param parameterNames             - parameter names for the data
	 * @param adtParameterNames          - ADT parameter names
	 * @param options                    - options as name/value strings
	 * @param outputFolderPath           - absolute path of the output folder
	 * @param useExistingFiles           - option to not rerun the algorithm if the
	 *                                   output files exist
	 * @param prefix                     - replaced by the Seurat run ID
	 * @return the generated script file, or null on failure
	 */
	public File runAlg(File sampleFile,
                       String sampleName,
                       List<String> parameterNames,
                       List<String> adtParameterNames,
                       Map<String, String> options,
                       String outputFolderPath,
                       boolean useExistingFiles,
                       String prefix) {

		// Stays null if createAlgScript fails or builds nothing, which the caller sees as a failed
		// run.
		File algScript = null;
		// The run ID is taken from the shared Seurat settings; this value feeds the
		// SG_SEURAT_RUN_ID token and the script file name below.
		prefix = Seurat.seuratParam_RunID;
		boolean runQC = Seurat.runQC;
		boolean librarySizeFilter = Seurat.librarySizeFilter;

		try {
			// Strips data-file extensions so the name can serve as the script name. Each extension
			// is removed as plain text wherever it occurs in the name, not only at the end.
			sampleName = sampleName
					.replace(".ExtNode", "")
					.replace(".fcs", "")
					.replace(".LMD", "")
					.replace(".h5", "")
					.replace(".mtx", "")
					.replace(".csv", "")
					.replace(".tsv", "")
					.replace(".txt", "")
					.trim();
			File outputFolder = new File(outputFolderPath);

			// Collects the filled template in memory; nothing is written to disk until
			// createAlgScript has returned a file, so a failed build leaves no script behind.
			StringWriter scriptWriter = new StringWriter();

			algScript = createAlgScript(
					sampleFile,
					sampleName,
					parameterNames,
					adtParameterNames,
					options,
					outputFolder,
					scriptWriter,
					prefix,
					runQC,
					librarySizeFilter
			);

			// Null means the template could not be opened or both pipeline flags were set; the
			// script is then neither written nor run.
			if (algScript == null) {
				return null;
			}
			// When reuse is requested and the expected output file is already present, R is not
			// run again; the returned child path named AlreadyExists is a marker the caller can
			// test for, not a real file.
			if (useExistingFiles && algScript.exists()) {
				return new File(algScript, "AlreadyExists");
			}
			// Spaces become underscores, so run ID "run 1" gives RScript.Seurat.ID_run_1.R; this
			// is the script file that is written and passed to executeRBatch.
			String scriptFileName = ("RScript.Seurat.ID_" + prefix + ".R").replaceAll(" ", "_");
			// fScriptFile is an inherited field; it is set and the file written before
			// executeRBatch, which receives only the file name.
			fScriptFile = new File(outputFolderPath, scriptFileName);
			FileUtil.write(fScriptFile, scriptWriter.toString());
			executeRBatch(scriptFileName);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return algScript;
	}

	/**
	 * Create the specific algorithm script for this run using the Seurat R template
	 * 
	 * @param sampleFile                 - input data file
	 * @param sampleName                 - name of sample, used as the output filename
	 * @param parameterNames             - parameter names for the data
	 * @param adtParameterNames          - ADT parameter names
	 * @param options                    - options as name/value strings
	 * @param outputFolder               - File object for output of this run
	 * @param scriptWriter               - String writer for the script.
	 * @param prefix                     - Seurat run ID
	 * @param runQC                      - whether to run QC
	 * @param librarySizeFilter          - whether to filter cells by library size
	 * @return
	 */
	protected File createAlgScript(File sampleFile,
                                   String sampleName,
                                   List<String> parameterNames,
                                   List<String> adtParameterNames,
                                   Map<String, String> options,
                                   File outputFolder,
                                   StringWriter scriptWriter,
                                   String prefix,
                                   boolean runQC,
                                   boolean librarySizeFilter) {
		// Pipeline selection flags from the GUI
		String fStdFlag = Seurat.stdPipeFlag ? TRUE : FALSE;
		// Each flag becomes a "TRUE" or "FALSE" string that the branches below compare. At most
		// one branch runs, and none runs when both flags are set, so outFile stays null and the
		// writer stays empty.
		String fMMFlag = Seurat.multiModalFlag ? TRUE : FALSE;
		File outFile = null;
		// Multimodal pipeline: fills the QC, normalization, reduction, classifier and ADT tokens,
		// with batch correction and tSNE perplexity fixed.
		if (fMMFlag.equals("TRUE") && fStdFlag.equals("FALSE")) {
			System.out.println("We are in MM Pipeline");
			// getResourceAsStream returns null for a missing resource; building the reader below
			// then throws and the method returns null.
			InputStream scriptStream = SeuratRFlowCalc.class.getResourceAsStream(scriptTemplatePath);
			if (outputFolder == null) {
				// Without an output folder, outputs go next to the sample file.
				outputFolder = sampleFile.getParentFile();
			}
			String dataFilePath = sampleFile.getAbsolutePath();
			// Boolean.toString upper-cased, giving the R logicals TRUE or FALSE.
			String fjIsSeqGeq = String.valueOf(Seurat.isSeqGeq()).toUpperCase();
			String sAddCellIdToResults = Seurat.isSeqGeq()? TRUE : FALSE;
			double cellFilterGenePercentDouble = Seurat.cellFilterGenePercentDouble;
			double geneFilterCellPercentDouble = Seurat.geneFilterCellPercentDouble;
			boolean scTransform = Seurat.scTransform;
			boolean logNormalizeData = Seurat.logNormalizeData;
			boolean runTSNE = Seurat.runTSNE;
			boolean runUMAP = Seurat.runUMAP;
			boolean runBatchCorrection = Seurat.frunBatchCorrection;
			boolean runWeightedNearestNeighbors = Seurat.runWeightedNearestNeighbors;
			// Double.toString gives, for example, "0.8" for 0.8, which R reads as a numeric
			// literal.
			String resolution = Double.toString(Seurat.resolution);
			String deMethod = Seurat.deMethod;
			String selectedClassifier = Seurat.selectedClassifier; // Get selected classifier


			// Read in the template
			BufferedReader rTemplateReader;
			try {
				rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// Put the parameters in a list of strings
			List<String> opt = new ArrayList<>();
			opt.add(sAddCellIdToResults);
			opt.addAll(parameterNames);
			List<String> adtopt = new ArrayList(adtParameterNames);

			// outFile is the path returned to runAlg and checked there for existence; its name is
			// the cleaned sample name with a .R suffix.
			String outFileName = LoadSeuratRCalc.fixFileName(sampleName) + ".R";
			outFile = new File(outputFolder, outFileName);
			outFileName = outFile.getAbsolutePath();

			String fjOut = outputFolder.getAbsolutePath();

			// On Windows each backslash becomes a forward slash, so C:\data\s.h5 becomes
			// C:/data/s.h5 and can sit inside an R string without escaping; the regex matches one
			// literal backslash.
			if (EngineManager.isWindows()) {
				outFileName = outFileName.replaceAll("\\\\", "/");
			}

			if (EngineManager.isWindows()) {
				dataFilePath = dataFilePath.replaceAll("\\\\", "/");
			}

			if (EngineManager.isWindows()) {
				fjOut = outputFolder.getAbsolutePath().replaceAll("\\\\", "/");
			}

			try {
				String scriptLine;
				// Each template line passes through every replacement in turn; String.replace is
				// literal and swaps all occurrences, so a token may appear any number of times on
				// a line.
				while ((scriptLine = rTemplateReader.readLine()) != null) {
					scriptLine = scriptLine.replace("SG_SAMPLE_DATA_PATH", dataFilePath);
					scriptLine = scriptLine.replace("FJ_CSV_OUPUT_FILE", outFileName);
					scriptLine = scriptLine.replace("FJ_PAR_ADD_CELLIDS_TO_RESULT", sAddCellIdToResults);
					scriptLine = scriptLine.replace("SG_OUTPUT_DIRECTORY_PATH", fjOut);
					scriptLine = scriptLine.replace("FJ_ISSEQGEQ", fjIsSeqGeq);
					scriptLine = scriptLine.replace("SG_RESOLUTION", resolution);
					scriptLine = scriptLine.replace("SG_SEURAT_RUN_ID", prefix);

					// QC is on only when requested and at least one threshold is positive. runQC
					// true with cell 0 and gene 5 gives TRUE, while runQC true with both at 0
					// gives FALSE.
					scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", runQC && (cellFilterGenePercentDouble > 0 || geneFilterCellPercentDouble > 0) ? TRUE : FALSE);
					scriptLine = scriptLine.replace("SG_MULTIMODAL", runWeightedNearestNeighbors ? TRUE : FALSE);
					scriptLine = scriptLine.replace("SG_FILTER_CELLS_BOOL", librarySizeFilter ? TRUE : FALSE);
					// Same condition as the QC token above, so the thresholds are zeroed whenever
					// that token became FALSE.
					if (!(runQC && (cellFilterGenePercentDouble > 0 || geneFilterCellPercentDouble > 0))) {
						// no QC and no data to run QC
						scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", "FALSE");
						scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "FALSE");
						scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "FALSE");
						scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", String.valueOf(0));
						scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", String.valueOf(0));
					}
					else{
						// run QC by setting up control data
						scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", "TRUE");
						boolean runCellQC = false;
						if (cellFilterGenePercentDouble > 0){
							runCellQC = true; // run cell QC
						}
						boolean runGeneQC = false;
						if (geneFilterCellPercentDouble > 0){
							runGeneQC = true; // run gene QC
						}
						if (runGeneQC){
							// we have data to run gene QC
							scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "TRUE");
							// Gene QC data
							NumberFormat nf3 = NumberFormat.getNumberInstance(Locale.ROOT);
							nf3.setMaximumFractionDigits(5);
							nf3.setMinimumFractionDigits(5);
							nf3.setRoundingMode(RoundingMode.HALF_UP);
							// The percent becomes a fraction with exactly five decimals, rounded
							// half up, and Locale.ROOT keeps a dot separator. So 12.345678 gives
							// 0.12346 and 5 gives 0.05000.
							String rounded3 = nf3.format(geneFilterCellPercentDouble/100);
							scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", rounded3);
						}
						else{
							// don't run gene QC
							scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "FALSE");
							scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", String.valueOf(0));
						}
						if (runCellQC){
							// we have data to run cell QC
							scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "TRUE");
							// Cell QC data
							NumberFormat nf4 = NumberFormat.getNumberInstance(Locale.ROOT);
							nf4.setMaximumFractionDigits(5);
							nf4.setMinimumFractionDigits(5);
							nf4.setRoundingMode(RoundingMode.HALF_UP);
							// Same conversion for the cell threshold: 2.5 gives 0.02500.
							String rounded4 = nf4.format(cellFilterGenePercentDouble/100);
							scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", rounded4);
						}
						else{
							// don't run cell QC
							scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "FALSE");
							scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", String.valueOf(0));
						}
					}
					if (scTransform) {
						scriptLine = scriptLine.replace("SG_SCTRANSFORM", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_SCTRANSFORM", FALSE);
					}
					// SG_LOG_NORMALIZE_DATA is filled only when log normalization is on; otherwise
					// the token passes through unchanged.
					if (logNormalizeData) {
						scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_BOOL", TRUE);
						scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_DATA", "logNormalize");
					} else {
						scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_BOOL", FALSE);
					}
					if (runTSNE) {
						scriptLine = scriptLine.replace("SG_RUN_TSNE", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_RUN_TSNE", FALSE);

					}
					if (runUMAP) {
						scriptLine = scriptLine.replace("SG_RUN_UMAP", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_RUN_UMAP", FALSE);
					}
					// The multimodal template always gets batch correction off and perplexity 10,
					// whatever the settings hold.
					scriptLine = scriptLine.replace("SG_BATCH_CORRECT", FALSE);
					scriptLine = scriptLine.replace("SG_CHANGE_PERPLEXITY", FALSE);
					scriptLine = scriptLine.replace("SG_TSNE_PERPLEXITY", "10");

					// Any value other than None, in any letter case, enables the classifier and is
					// inserted verbatim as the model; a null setting would make equalsIgnoreCase
					// throw inside the loop.
					if (!selectedClassifier.equalsIgnoreCase("None")) {
						scriptLine = scriptLine.replace("RUN_CLASSIFIER", TRUE);
						scriptLine = scriptLine.replace("SG_MODEL", selectedClassifier);
					}
					else{
						scriptLine = scriptLine.replace("RUN_CLASSIFIER", FALSE);
					}

					// deMethod is inserted as is; a null value would make replace throw.
					scriptLine = scriptLine.replace("SG_FIND_CLUSTER_METHOD", deMethod);
					// ADT names become a comma-separated list of quoted R strings, so CD3 and CD4
					// give "CD3","CD4"; an empty list yields an empty string.
					if (scriptLine.contains("ADT_PARAMS_LIST")) {
						String parListStr = "";
						for (String adtParName : adtParameterNames) {
							if (!parListStr.isEmpty()) {
								parListStr += ",";
							}
							parListStr += toRStringLiteral(adtParName);
						}
						scriptLine = scriptLine.replace("ADT_PARAMS_LIST", parListStr);
					}
					// readLine strips line endings, so every line is rejoined with a newline
					// whatever the template used.
					scriptWriter.append(scriptLine).append('\n');
				}
			} catch (Exception e) {
				// A failure partway through the template is printed and ends the loop, leaving
				// only the lines appended so far, yet outFile is still returned.
				e.printStackTrace();
			}
			if (rTemplateReader != null) {
				try {
					// Closing the BufferedReader also closes the wrapped resource stream.
					rTemplateReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (fStdFlag.equals("TRUE") && fMMFlag.equals("FALSE")) {
			System.out.println("We are in Standard Pipeline");
			InputStream scriptStream = SeuratRFlowCalc.class.getResourceAsStream(scriptTemplatePath);
			if (outputFolder == null) {
				outputFolder = sampleFile.getParentFile();
			}
			String dataFilePath = sampleFile.getAbsolutePath();

			String fjIsSeqGeq = String.valueOf(Seurat.isSeqGeq()).toUpperCase();

			String sAddCellIdToResults = Seurat.isSeqGeq()? TRUE : FALSE;
			double cellFilterGenePercentDouble = Seurat.cellFilterGenePercentDouble;
			double geneFilterCellPercentDouble = Seurat.geneFilterCellPercentDouble;

			boolean scTransform = Seurat.scTransform;
			boolean logNormalizeData = Seurat.logNormalizeData;
			boolean runTSNE = Seurat.runTSNE;
			boolean runUMAP = Seurat.runUMAP;
			boolean runBatchCorrection = Seurat.frunBatchCorrection;
			boolean runWeightedNearestNeighbors = Seurat.runWeightedNearestNeighbors;

			// Perplexity as a plain integer string, so 30 gives "30".
			String tSNE_Perplexity = Integer.toString(Seurat.tSNE_Perplexity);
			String resolution = Double.toString(Seurat.resolution);

			String deMethod = Seurat.deMethod;
			String selectedClassifier = Seurat.selectedClassifier; // Get selected classifier

			// Read in the template
			BufferedReader rTemplateReader;
			try {
				rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			List<String> opt = new ArrayList<>();
			opt.add(sAddCellIdToResults);
			opt.addAll(parameterNames);

			String outFileName = LoadSeuratRCalc.fixFileName(sampleName) + ".R";
			outFile = new File(outputFolder, outFileName);
			outFileName = outFile.getAbsolutePath();

			String fjOut = outputFolder.getAbsolutePath();

			if (EngineManager.isWindows()) {
				outFileName = outFileName.replaceAll("\\\\", "/");
			}

			if (EngineManager.isWindows()) {
				dataFilePath = dataFilePath.replaceAll("\\\\", "/");
			}

			if (EngineManager.isWindows()) {
				fjOut = outputFolder.getAbsolutePath().replaceAll("\\\\", "/");
			}

			try {
				String scriptLine;
				while ((scriptLine = rTemplateReader.readLine()) != null) {
					scriptLine = scriptLine.replace("SG_SAMPLE_DATA_PATH", dataFilePath);
					scriptLine = scriptLine.replace("FJ_CSV_OUPUT_FILE", outFileName);
					scriptLine = scriptLine.replace("FJ_PAR_ADD_CELLIDS_TO_RESULT", sAddCellIdToResults);
					scriptLine = scriptLine.replace("SG_OUTPUT_DIRECTORY_PATH", fjOut);
					scriptLine = scriptLine.replace("FJ_ISSEQGEQ", fjIsSeqGeq);
					scriptLine = scriptLine.replace("SG_RESOLUTION", resolution);
					scriptLine = scriptLine.replace("SG_SEURAT_RUN_ID", prefix);
					scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", runQC && (cellFilterGenePercentDouble > 0 || geneFilterCellPercentDouble > 0) ? TRUE : FALSE);
					scriptLine = scriptLine.replace("SG_MULTIMODAL", runWeightedNearestNeighbors ? TRUE : FALSE);
					// This pipeline has no ADT names, so the ADT token is replaced by nothing.
					String adtEmptyParListStr = "";
					scriptLine = scriptLine.replace("ADT_PARAMS_LIST", adtEmptyParListStr);
					scriptLine = scriptLine.replace("SG_FILTER_CELLS_BOOL", librarySizeFilter ? TRUE : FALSE);
					if (!(runQC && (cellFilterGenePercentDouble > 0 || geneFilterCellPercentDouble > 0))) {
						// no QC and no data to run QC
						scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", "FALSE");
						scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "FALSE");
						// SG_MIN_CELL_BOOL is set only here, in the no-QC case of the standard
						// pipeline.
						scriptLine = scriptLine.replace("SG_MIN_CELL_BOOL", "FALSE");
						scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "FALSE");
						scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", String.valueOf(0));
						scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", String.valueOf(0));
					}
					else{
						// run QC by setting up control data
						scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", "TRUE");
						boolean runCellQC = false;
						if (cellFilterGenePercentDouble > 0){
							runCellQC = true; // run cell QC
						}
						boolean runGeneQC = false;
						if (geneFilterCellPercentDouble > 0){
							runGeneQC = true; // run gene QC
						}
						if (runCellQC){
							// we have data to run cell QC
							scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "TRUE");
							// Cell QC data
							NumberFormat nf1 = NumberFormat.getNumberInstance(Locale.ROOT);
							nf1.setMaximumFractionDigits(5);
							nf1.setMinimumFractionDigits(5);
							nf1.setRoundingMode(RoundingMode.HALF_UP);
							// Cell threshold to a five-decimal fraction, as in the multimodal
							// branch: 10 gives 0.10000.
							String rounded1 = nf1.format(cellFilterGenePercentDouble/100);
							scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", rounded1);
						}
						else{
							// don't run cell QC
							scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "FALSE");
							scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", String.valueOf(0));
						}
						if (runGeneQC){
							// we have data to run gene QC
							scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "TRUE");
							// Gene QC data
							NumberFormat nf2 = NumberFormat.getNumberInstance(Locale.ROOT);
							nf2.setMaximumFractionDigits(5);
							nf2.setMinimumFractionDigits(5);
							nf2.setRoundingMode(RoundingMode.HALF_UP);
							String rounded = nf2.format(geneFilterCellPercentDouble/100);
							scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", rounded);
						}
						else{
							// don't run gene QC
							scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "FALSE");
							scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", String.valueOf(0));
						}
					}
					if (scTransform) {
						scriptLine = scriptLine.replace("SG_SCTRANSFORM", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_SCTRANSFORM", FALSE);
					}
					if (logNormalizeData) {
						scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_BOOL", TRUE);
						scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_DATA", "logNormalize");
					} else {
						scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_BOOL", FALSE);
					}
					if (runTSNE) {
						scriptLine = scriptLine.replace("SG_RUN_TSNE", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_RUN_TSNE", FALSE);

					}
					if (runUMAP) {
						scriptLine = scriptLine.replace("SG_RUN_UMAP", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_RUN_UMAP", FALSE);
					}
					// Batch correction follows the setting here, unlike the multimodal branch.
					if (runBatchCorrection) {
						scriptLine = scriptLine.replace("SG_BATCH_CORRECT", TRUE);
					} else {
						scriptLine = scriptLine.replace("SG_BATCH_CORRECT", FALSE);
					}
					scriptLine = scriptLine.replace("SG_CHANGE_PERPLEXITY", FALSE);
					scriptLine = scriptLine.replace("SG_TSNE_PERPLEXITY", tSNE_Perplexity);

					if (!selectedClassifier.equalsIgnoreCase("None")) {
						scriptLine = scriptLine.replace("RUN_CLASSIFIER", TRUE);
						scriptLine = scriptLine.replace("SG_MODEL", selectedClassifier);
					}
					else{
						scriptLine = scriptLine.replace("RUN_CLASSIFIER", FALSE);
					}
					scriptLine = scriptLine.replace("SG_FIND_CLUSTER_METHOD", deMethod);
					scriptWriter.append(scriptLine).append('\n');
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rTemplateReader != null) {
				try {
					rTemplateReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (fStdFlag.equals("FALSE") && fMMFlag.equals("FALSE")) {
			// use the Alternate template
			// prepare the file output path
			if (outputFolder == null) {
				outputFolder = sampleFile.getParentFile();
			}
			String dataFilePath = sampleFile.getAbsolutePath();
			String sAddCellIdToResults = Seurat.isSeqGeq()? TRUE : FALSE;
			// read the alternate script
			InputStream scriptStreamAlt = SeuratRFlowCalc.class.getResourceAsStream(scriptTemplatePathAlt);
			BufferedReader rTemplateReaderAlt;
			// Read in the template
			try {
				rTemplateReaderAlt = new BufferedReader(new InputStreamReader(scriptStreamAlt));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// Put the parameters in a list of strings
			List<String> opt = new ArrayList<>();
			opt.add(sAddCellIdToResults);
			opt.addAll(parameterNames);

			String outFileName = LoadSeuratRCalc.fixFileName(sampleName) + ".R";
			outFile = new File(outputFolder, outFileName);
			outFileName = outFile.getAbsolutePath();

			String fjOut = outputFolder.getAbsolutePath();

			if (EngineManager.isWindows()) {
				outFileName = outFileName.replaceAll("\\\\", "/");
			}

			if (EngineManager.isWindows()) {
				dataFilePath = dataFilePath.replaceAll("\\\\", "/");
			}

			if (EngineManager.isWindows()) {
				fjOut = outputFolder.getAbsolutePath().replaceAll("\\\\", "/");
			}

			try {
				String scriptLine;
				while ((scriptLine = rTemplateReaderAlt.readLine()) != null) {
					scriptLine = scriptLine.replace("SG_SAMPLE_DATA_PATH", dataFilePath);
					scriptLine = scriptLine.replace("FJ_CSV_OUPUT_FILE", outFileName);
					scriptLine = scriptLine.replace("FJ_PAR_ADD_CELLIDS_TO_RESULT", sAddCellIdToResults);
					scriptLine = scriptLine.replace("FJ_OUTS", fjOut);

					// Builds the quoted parameter list, skipping any column named time in any
					// letter case, so FSC-A, Time and CD3 give "FSC-A","CD3".
					if (scriptLine.contains("FJ_PARAMS_LIST")) {
						String parListStr = "";
						for (String parName : parameterNames) {
							// Skip the "Time" column
							if (parName.compareToIgnoreCase("TIME") == 0) {
								continue;
							}
							if (!parListStr.isEmpty()) {
								parListStr += ",";
							}
							parListStr += toRStringLiteral(parName);
						}
						scriptLine = scriptLine.replace("FJ_PARAMS_LIST", parListStr);
					}
					scriptWriter.append(scriptLine).append('\n');
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rTemplateReaderAlt != null) {
				try {
					// Closing also releases the underlying resource stream.
					rTemplateReaderAlt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Return the generated script file
		return outFile;
	}

	/**
	 * Quote a value as an R double-quoted string literal.
	 */
	private static String toRStringLiteral(String value) {
		// Backslash and double quote get a backslash prefix, and CR and LF become \r and \n
		// escapes, so a name stays one R string literal: a"b\c becomes "a\"b\\c". Other
		// characters, tabs included, are copied as is.
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

    /**
     * Shows an empty console-style output window.
     * @param showOutput
     */
	public void showConsoleOutputWindow(boolean showOutput) {
		// Set up GUI for console output
		if (showOutput) {
			// Each call with showOutput true opens a fresh 800 by 600 window; nothing in this
			// class writes to the text area, so it starts empty.
			Dimension size = new Dimension(800,600);
			JTextArea textComponent = new JTextArea();
			textComponent.setBackground(Color.black);
			Font font = new Font("Andale Mono", Font.PLAIN, 16);

			textComponent.setFont(font);

			// Light text on the black background gives a console look.
			textComponent.setForeground(new Color(97,235,215));

			textComponent.setSize(size);
			JScrollPane scrollPane = new JScrollPane(textComponent);
			JFrame frame = new JFrame("Seurat R Output");
			frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
			// DISPOSE_ON_CLOSE frees only this window when it is closed, leaving the host
			// application running.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setSize(size);
			// A null reference component centers the window on the screen.
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);

		}
	}

}
