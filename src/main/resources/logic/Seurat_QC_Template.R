# Seurat QC and clustering pipeline: this project's own R template (Seurat 4.3).
# SeuratRFlowCalc fills the upper-case placeholders by plain text replacement, writes the
# script into the output folder and runs it. Standard pipeline (QC, normalization, PCA,
# tSNE/UMAP, optional reciprocal-PCA batch integration over SampleID, clustering, markers,
# optional cell-type labels) or multimodal (RNA + protein, weighted nearest neighbours).
# Outputs go to the output folder; fin.tsv is written last. On an error the message goes to
# err.txt in the result folder and fin.tsv is not written. Nothing is downloaded.

res_dir <- "FJ_CSV_OUPUT_FILE"
out_dir <- "SG_OUTPUT_DIRECTORY_PATH"
run_id  <- "SG_SEURAT_RUN_ID"
dir.create(res_dir, showWarnings = FALSE, recursive = TRUE)
unlink(c(file.path(out_dir, "fin.tsv"), file.path(res_dir, "err.txt")))
options(warn = 1, stringsAsFactors = FALSE)

num   <- function(s) as.numeric(sub(",", ".", s, fixed = TRUE))  # locale-proof fractions
out   <- function(name) file.path(out_dir, name)
wcsv  <- function(df, name) write.csv(df, out(name), row.names = FALSE, quote = FALSE)
plot_png <- function(name, expr, width = 1000, height = 800) {
  # A failing figure is reported but does not cost the run its results.
  tryCatch({
    png(out(name), width = width, height = height, res = 100)
    on.exit(dev.off(), add = TRUE)
    print(expr)
  }, error = function(e) message("Plot ", name, " failed: ", conditionMessage(e)))
}

# Cell-type models: a few cell types each with well-known marker genes (matched ignoring case;
# no marker is shared by two types of one model, so each type is scored on its own genes).
models <- list(
  huPBMC = list(
    CD4_T = c("IL7R", "CD3E", "CD3D", "CD4", "CCR7"), CD8_T = c("CD8A", "CD8B", "GZMK"),
    NK = c("GNLY", "NKG7", "KLRD1", "NCAM1"), B_cell = c("MS4A1", "CD79A", "CD79B", "CD19"),
    CD14_Mono = c("CD14", "LYZ", "S100A8", "S100A9"), FCGR3A_Mono = c("FCGR3A", "MS4A7"),
    DC = c("FCER1A", "CST3", "CLEC10A"), Platelet = c("PPBP", "PF4")),
  mmLiver = list(
    Hepatocyte = c("Alb", "Apoa1", "Ttr", "Cyp2e1"), Kupffer = c("Clec4f", "Vsig4", "Cd5l", "Marco"),
    Endothelial = c("Kdr", "Pecam1", "Stab2", "Clec4g"), Stellate = c("Dcn", "Reln", "Lrat", "Des"),
    Cholangiocyte = c("Krt19", "Epcam", "Spp1"), B_cell = c("Cd79a", "Cd19", "Ms4a1"),
    T_cell = c("Cd3e", "Cd3d", "Cd2"), NK = c("Nkg7", "Klrb1c", "Gzma")),
  mmLN_Spleen = list(
    B_cell = c("Cd19", "Cd79a", "Cd79b", "Ms4a1"), CD4_T = c("Cd4", "Il7r", "Cd40lg"),
    CD8_T = c("Cd8a", "Cd8b1"), Treg = c("Foxp3", "Il2ra", "Ctla4"),
    NK = c("Nkg7", "Klrb1c", "Gzma"), Macrophage = c("Adgre1", "C1qa", "Cd68"),
    DC = c("Itgax", "H2-Ab1", "Flt3"), Neutrophil = c("S100a8", "S100a9", "Ly6g"),
    Plasma = c("Jchain", "Sdc1", "Xbp1"), Erythroid = c("Hba-a1", "Hbb-bs")),
  mmBrain = list(
    Neuron = c("Snap25", "Syt1", "Rbfox3", "Stmn2"), Astrocyte = c("Gfap", "Aqp4", "Aldh1l1", "Slc1a3"),
    Oligodendrocyte = c("Mbp", "Plp1", "Mog", "Mobp"), OPC = c("Pdgfra", "Cspg4", "Olig2"),
    Microglia = c("Cx3cr1", "P2ry12", "Tmem119", "Hexb"), Endothelial = c("Cldn5", "Flt1", "Pecam1"),
    Pericyte = c("Pdgfrb", "Rgs5")),
  `huCD45+Skin` = list(
    T_cell = c("CD3E", "CD3D", "CD2"), Treg = c("FOXP3", "IL2RA", "CTLA4"), NK = c("NKG7", "GNLY", "KLRD1"),
    Macrophage = c("CD68", "CD163", "C1QA"), Langerhans = c("CD207", "CD1A"),
    DC = c("CD1C", "FCER1A", "CLEC10A"), Mast = c("TPSAB1", "KIT", "CPA3"),
    B_cell = c("MS4A1", "CD79A"), pDC = c("LILRA4", "IL3RA")),
  huBM = list(
    HSPC = c("CD34", "PROM1", "CRHBP"), Erythroid = c("HBB", "GATA1", "CA1", "KLF1"),
    Myeloid_Prog = c("MPO", "ELANE", "AZU1"), Monocyte = c("CD14", "LYZ", "S100A9"),
    B_cell = c("CD79A", "MS4A1", "CD19"), Pro_B = c("VPREB1", "DNTT", "IGLL1"),
    T_cell = c("CD3E", "CD3D", "IL7R"), NK = c("NKG7", "GNLY"), Plasma = c("JCHAIN", "MZB1", "SDC1"),
    pDC = c("LILRA4", "IRF7"), Megakaryocyte = c("PF4", "PPBP", "ITGA2B")))
models[["mmLN-Spleen"]] <- models[["mmLN_Spleen"]]

run_pipeline <- function() {
  data_path  <- "SG_SAMPLE_DATA_PATH"
  csv_result <- FJ_ISSEQGEQ
  add_ids    <- FJ_PAR_ADD_CELLIDS_TO_RESULT
  multimodal <- SG_MULTIMODAL
  adt_names  <- c(ADT_PARAMS_LIST)
  run_qc     <- SG_RUN_QC_BOOL
  gene_qc    <- SG_GENE_QC_BOOL
  min_gene   <- num("SG_MIN_GENE_PERCENT")
  cell_qc    <- SG_CELL_QC_BOOL
  min_cell   <- num("SG_CELL_QC_PERCENT")
  lib_filter <- SG_FILTER_CELLS_BOOL
  sct        <- SG_SCTRANSFORM
  lognorm    <- SG_LOG_NORMALIZE_BOOL
  run_tsne   <- SG_RUN_TSNE
  run_umap   <- SG_RUN_UMAP
  perplexity <- num("SG_TSNE_PERPLEXITY")
  change_perp <- SG_CHANGE_PERPLEXITY
  batch      <- SG_BATCH_CORRECT
  resolution <- num("SG_RESOLUTION")
  de_test    <- "SG_FIND_CLUSTER_METHOD"
  classify   <- RUN_CLASSIFIER
  model_name <- "SG_MODEL"

  suppressPackageStartupMessages(library(Seurat))
  set.seed(42)

  # ---- input: one row per cell; CellId / SampleID are not features ----
  raw <- read.csv(data_path, check.names = FALSE, stringsAsFactors = FALSE)
  n_in <- nrow(raw)
  feat_cols <- setdiff(names(raw), c("CellId", "SampleID"))
  X <- matrix(vapply(raw[feat_cols], function(v) suppressWarnings(as.numeric(v)), numeric(n_in)),
              nrow = n_in)
  X[is.na(X)] <- 0
  X[X < 0] <- 0
  safe <- make.unique(gsub("[_|]", "-", feat_cols))      # Seurat-safe feature names
  orig_of <- setNames(feat_cols, safe)                    # back to the host's names
  mm <- isTRUE(multimodal)
  is_adt <- feat_cols %in% adt_names
  if (mm && sum(is_adt) < 2) stop("Multimodal analysis needs at least 2 protein (ADT) columns")
  if (!mm) is_adt[] <- FALSE
  rna <- which(!is_adt)
  adt <- which(is_adt)
  cat("Input:", n_in, "cells,", length(rna), "RNA and", length(adt), "protein features\n")

  # ---- QC: % genes per cell, % cells per gene, library-size outliers ----
  keep <- rowSums(X[, rna, drop = FALSE]) > 0
  keep_rna <- rep(TRUE, length(rna))
  qc_plot <- run_qc || lib_filter
  if (run_qc && gene_qc) keep <- keep & rowMeans(X[, rna, drop = FALSE] > 0) >= min_gene
  if (run_qc && cell_qc) keep_rna <- colMeans(X[keep, rna, drop = FALSE] > 0) >= min_cell
  if (lib_filter) {
    ll <- log1p(rowSums(X[, rna, drop = FALSE]))
    dev <- mad(ll[keep])
    if (dev > 0) keep <- keep & abs(ll - median(ll[keep])) <= 3 * dev
  }
  rna <- rna[keep_rna]
  cat("After QC:", sum(keep), "cells,", length(rna), "RNA features\n")
  if (sum(keep) < 10) stop("Fewer than 10 cells left after QC")
  if (length(rna) < 3) stop("Fewer than 3 features left after QC")
  cells <- paste0("cell", seq_len(n_in))
  mat <- function(idx, rows = keep) {
    m <- t(X[rows, idx, drop = FALSE]); dimnames(m) <- list(safe[idx], cells[rows]); m
  }
  if (qc_plot) {
    all_obj <- CreateSeuratObject(counts = mat(which(!is_adt), rowSums(X) > 0))
    plot_png(paste0("ViolinQCPlot_", run_id, ".png"),
             VlnPlot(all_obj, features = c("nFeature_RNA", "nCount_RNA"), pt.size = 0.1))
    rm(all_obj)
  }
  obj <- CreateSeuratObject(counts = mat(rna))
  if ("SampleID" %in% names(raw)) obj$batch <- as.character(raw$SampleID[keep])
  n <- ncol(obj)

  # ---- normalization ----
  nm <- if (sct) "SCT" else "LogNormalize"
  normalize <- function(o) {
    if (sct) return(SCTransform(o, variable.features.n = nrow(o), verbose = FALSE))
    if (lognorm) o <- NormalizeData(o, verbose = FALSE)
    if (nrow(o) > 2000) o <- FindVariableFeatures(o, nfeatures = 2000, verbose = FALSE)
    else VariableFeatures(o) <- rownames(o)
    ScaleData(o, features = VariableFeatures(o), verbose = FALSE)
  }
  pca <- function(o, feats, npcs, ...) {
    RunPCA(o, features = feats, npcs = npcs, approx = length(feats) > 100, verbose = FALSE, ...)
  }
  do_batch <- batch && !mm
  if (do_batch && (is.null(obj$batch) || length(unique(obj$batch)) < 2)) {
    message("Batch correction needs a SampleID column with at least 2 values: skipped")
    do_batch <- FALSE
  }
  if (do_batch) {
    # reciprocal-PCA integration over SampleID, neighbourhood sizes scaled to the groups
    objs <- lapply(SplitObject(obj, split.by = "batch"), normalize)
    m <- min(sapply(objs, ncol))
    if (m < 10) stop("Each SampleID group needs at least 10 cells for batch correction")
    feats <- Reduce(intersect, lapply(objs, function(o) rownames(o[[DefaultAssay(o)]])))
    if (sct) objs <- PrepSCTIntegration(objs, anchor.features = feats, verbose = FALSE)
    np <- min(30, length(feats) - 1, m - 2)
    objs <- lapply(objs, function(o) {
      if (!sct) o <- ScaleData(o, features = feats, verbose = FALSE)
      pca(o, feats, np)
    })
    nd <- min(np, 20)
    anchors <- FindIntegrationAnchors(objs, anchor.features = feats, normalization.method = nm,
                                      reduction = "rpca", dims = 1:nd, k.anchor = min(5, m - 1),
                                      k.filter = min(200, m - 1), k.score = min(30, m - 2),
                                      verbose = FALSE)
    obj <- IntegrateData(anchors, normalization.method = nm, dims = 1:nd,
                         k.weight = min(100, m - 1), verbose = FALSE)
    DefaultAssay(obj) <- "integrated"
    obj <- ScaleData(obj, verbose = FALSE)
    feats <- rownames(obj[["integrated"]])
  } else {
    obj <- normalize(obj)
    feats <- if (sct) rownames(obj[["SCT"]]) else VariableFeatures(obj)
  }
  # RNA assay normalized for markers, scores and heatmaps
  if (sct || lognorm) obj <- NormalizeData(obj, assay = "RNA", verbose = FALSE)
  obj <- ScaleData(obj, assay = "RNA", features = rownames(obj[["RNA"]]), verbose = FALSE)

  # ---- reductions ----
  npcs <- min(30, length(feats) - 1, n - 1)
  obj <- pca(obj, feats, npcs)
  nd <- min(npcs, 20)
  if (run_tsne) {
    if (change_perp) perplexity <- max(1, min(perplexity, floor((n - 1) / 3) - 1))
    obj <- RunTSNE(obj, dims = 1:nd, perplexity = perplexity, check_duplicates = FALSE)
  }
  nn <- min(30, n - 1)                    # UMAP neighbours
  kn <- min(20, max(5, floor(n / 10)), n - 1)   # graph neighbours, smaller for few cells
  if (mm) {
    obj[["ADT"]] <- CreateAssayObject(counts = mat(adt))
    obj <- NormalizeData(obj, assay = "ADT", normalization.method = "CLR", margin = 2, verbose = FALSE)
    VariableFeatures(obj[["ADT"]]) <- rownames(obj[["ADT"]])
    obj <- ScaleData(obj, assay = "ADT", verbose = FALSE)
    na <- min(30, length(adt), n - 1)
    obj <- pca(obj, rownames(obj[["ADT"]]), na, assay = "ADT",
               reduction.name = "apca", reduction.key = "apca_")
    obj <- FindMultiModalNeighbors(obj, reduction.list = list("pca", "apca"),
                                   dims.list = list(1:nd, 1:na), k.nn = kn,
                                   knn.range = min(200, n - 1), verbose = FALSE)
    obj <- FindClusters(obj, graph.name = "wsnn", resolution = resolution, verbose = FALSE)
    if (run_umap) {
      obj <- RunUMAP(obj, nn.name = "weighted.nn", reduction.name = "wnn.umap",
                     reduction.key = "wnnUMAP_", verbose = FALSE)
      obj <- RunUMAP(obj, reduction = "pca", dims = 1:nd, n.neighbors = nn,
                     reduction.name = "rna.umap", reduction.key = "rnaUMAP_", verbose = FALSE)
      obj <- RunUMAP(obj, reduction = "apca", dims = 1:na, n.neighbors = nn,
                     reduction.name = "adt.umap", reduction.key = "adtUMAP_", verbose = FALSE)
    }
  } else {
    obj <- FindNeighbors(obj, dims = 1:nd, k.param = kn, verbose = FALSE)
    obj <- FindClusters(obj, resolution = resolution, verbose = FALSE)
    if (run_umap) obj <- RunUMAP(obj, dims = 1:nd, n.neighbors = nn, verbose = FALSE)
  }
  cl <- as.integer(as.character(obj$seurat_clusters)) + 1L   # clusters 1..k
  k <- max(cl)
  Idents(obj) <- factor(cl, levels = seq_len(k))
  obj$clusters <- Idents(obj)
  cat("Clusters:", k, "\n")

  # ---- markers per cluster (RNA) ----
  DefaultAssay(obj) <- "RNA"
  mk_assay <- "RNA"
  if (de_test == "tobit") {              # removed from Seurat 4 (and needs VGAM)
    message("The tobit test is not available in this Seurat version; using wilcox")
    de_test <- "wilcox"
  }
  if (de_test %in% c("negbinom", "poisson")) {
    cnt <- GetAssayData(obj, slot = "counts", assay = "RNA")
    if (any(cnt != round(cnt))) {        # count-based tests need integer counts
      obj[["CNT"]] <- CreateAssayObject(counts = round(cnt))
      mk_assay <- "CNT"
    }
  }
  find_markers <- function(test, assay) {
    FindAllMarkers(obj, assay = assay, test.use = test, only.pos = FALSE, verbose = FALSE)
  }
  mk <- NULL
  if (k > 1) {
    mk <- tryCatch(find_markers(de_test, mk_assay), error = function(e) {
      message("Marker test '", de_test, "' failed (", conditionMessage(e), "); using wilcox")
      find_markers("wilcox", "RNA")
    })
  }
  if (is.null(mk) || nrow(mk) == 0) mk <- data.frame(cluster = integer(0), gene = character(0), fc = numeric(0))
  fc_col <- intersect(c("avg_log2FC", "avg_logFC", "avg_diff", "fc"), names(mk))[1]
  if ("p_val_adj" %in% names(mk)) mk <- mk[mk$p_val_adj < 0.05, , drop = FALSE]
  top <- character(0)
  for (h in seq_len(k)) {
    sel <- mk[as.character(mk$cluster) == as.character(h), , drop = FALSE]
    up <- sel$gene[sel[[fc_col]] > 0]
    down <- sel$gene[sel[[fc_col]] < 0]
    wcsv(data.frame(Feature = unname(orig_of[up])), paste0("Up_in_Cluster_", h, "_", run_id, ".csv"))
    wcsv(data.frame(Feature = unname(orig_of[down])), paste0("Down_in_Cluster_", h, "_", run_id, ".csv"))
    top <- c(top, head(up, 5))
  }
  top <- unique(top)
  if (length(top) == 0) top <- head(rownames(obj[["RNA"]]), 30)

  # ---- cell-type labels: mean z-scored marker expression per cluster ----
  labels <- paste0("Cluster_", seq_len(k))
  scores <- NULL
  if (classify) {
    model <- models[[model_name]]
    if (is.null(model)) message("Unknown model '", model_name, "': clusters keep numbered labels")
    z <- as.matrix(GetAssayData(obj, slot = "data", assay = "RNA"))
    if (mm) z <- rbind(z, as.matrix(GetAssayData(obj, slot = "data", assay = "ADT")))
    z <- t(scale(t(z)))
    z[is.na(z)] <- 0
    up_names <- toupper(orig_of[rownames(z)])
    scores <- matrix(NA_real_, k, length(model), dimnames = list(seq_len(k), names(model)))
    for (ty in names(model)) {
      r <- which(up_names %in% toupper(model[[ty]]))
      if (length(r)) scores[, ty] <- tapply(colMeans(z[r, , drop = FALSE]), cl, mean)[as.character(seq_len(k))]
    }
    scores <- scores[, colSums(!is.na(scores)) > 0, drop = FALSE]
    if (ncol(scores) > 0) {
      labels <- make.unique(colnames(scores)[apply(scores, 1, which.max)], sep = "_")
      hm <- data.frame(Cluster = factor(rep(rownames(scores), ncol(scores)), levels = rownames(scores)),
                       CellType = rep(colnames(scores), each = k), Score = as.vector(scores))
      plot_png(paste0("CellTypeHeatmap_", run_id, ".png"),
               ggplot2::ggplot(hm, ggplot2::aes(CellType, Cluster, fill = Score)) + ggplot2::geom_tile() +
                 ggplot2::scale_fill_gradient2(low = "blue", mid = "white", high = "red") +
                 ggplot2::labs(title = paste("Mean marker score,", model_name)) + ggplot2::theme_minimal() +
                 ggplot2::theme(axis.text.x = ggplot2::element_text(angle = 45, hjust = 1)))
    } else if (!is.null(model)) {
      message("None of the model's markers are in the data: clusters keep numbered labels")
    }
  }

  # ---- figures ----
  if (mm) {
    plot_png(paste0("RNAHeatmap_", run_id, ".png"), DoHeatmap(obj, features = top, assay = "RNA"))
    plot_png(paste0("ADTHeatmap_", run_id, ".png"),
             DoHeatmap(obj, features = head(rownames(obj[["ADT"]]), 50), assay = "ADT"))
    reds <- if (run_umap) c("rna.umap", "adt.umap", "wnn.umap") else c("pca", "apca")
    plot_png(paste0("Plot1_Umap_Comparisons_", run_id, ".png"), width = 1500, height = 500,
             patchwork::wrap_plots(lapply(reds, function(r) DimPlot(obj, reduction = r, label = TRUE) +
                                            ggplot2::ggtitle(r) + NoLegend()), ncol = length(reds)))
    plot_png(paste0("Plot2_Modality_Weights_ViolinPlot_", run_id, ".png"),
             VlnPlot(obj, features = grep("\\.weight$", names(obj[[]]), value = TRUE)[1],
                     group.by = "clusters", pt.size = 0.1) + NoLegend())
  } else {
    plot_png(paste0("ClusterHeatmap_", run_id, ".png"), DoHeatmap(obj, features = top, assay = "RNA"))
  }

  # ---- derived parameters: one row per input row, removed cells all 0 ----
  res <- list()
  if (add_ids && "CellId" %in% names(raw)) res$CellId <- raw$CellId
  row <- match(colnames(obj), cells)     # object order may differ from input order
  put <- function(name, v) { x <- numeric(n_in); x[row] <- v; res[[paste0(name, "_", run_id)]] <<- x }
  emb <- Embeddings(obj, "pca")
  put("PC_1", emb[, 1]); put("PC_2", emb[, 2])
  if (run_tsne) { e <- Embeddings(obj, "tsne"); put("tSNE_X", e[, 1]); put("tSNE_Y", e[, 2]) }
  if (run_umap && !mm) { e <- Embeddings(obj, "umap"); put("UMAP_X", e[, 1]); put("UMAP_Y", e[, 2]) }
  if (run_umap && mm) { e <- Embeddings(obj, "wnn.umap"); put("wnnUMAP_X", e[, 1]); put("wnnUMAP_Y", e[, 2]) }
  put("Seurat_Clusters", cl)
  wcsv(as.data.frame(res, check.names = FALSE),
       paste0("PCA_tSNE_Clustering_", run_id, if (csv_result) ".csv" else ".R"))
  writeLines(as.character(k), out(paste0("Estimated_k_", run_id)))
  wcsv(data.frame(CellType = labels, Cluster = seq_len(k)), paste0("CellType_Dict_", run_id, ".csv"))
  writeLines(paste("finished", run_id, k, sep = "\t"), out("fin.tsv"))
  cat("Done:", k, "clusters\n")
}

tryCatch(run_pipeline(), error = function(e) {
  msg <- conditionMessage(e)
  message("Seurat run failed: ", msg)
  writeLines(c("Seurat run failed:", msg), file.path(res_dir, "err.txt"))
})
