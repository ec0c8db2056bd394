# Seurat loader: reads the first Seurat object of an .rda file and writes it as one CSV
# (a row per cell) for import, plus, when a model is chosen, a cluster -> cell type dictionary.
# Filled by LoadSeuratRCalc through plain text replacement, so placeholders sit in raw strings.
# Written for Seurat 4.3 (SeuratObject 4.x); needs nothing from the network.
suppressPackageStartupMessages(library(Seurat))

rdaArg <- r"---(SG_ROBJ)---"               # the .rda path with spaces escaped as "\ "
wd     <- r"---(SG_OUTPUT_DIR)---"         # work folder beside the .rda, unescaped
model  <- r"---(SG_MODEL)---"              # None or a model name
onWin  <- "IS_WINDOWS" == "TRUE"
cat("Loading", r"---(FJ_SAMPLE_NAME)---", "run", r"---(SG_RUNID)---", "at", r"---(FJ_OVERLAY_PLOTS)---",
    "applying to", r"---(FJ_APPLY_ON)---", "\n")          # the run's log (the .Rout file)
out    <- file.path(wd, "SeqGeq_imports")
csv    <- file.path(out, "Seurat_DataMatrix.csv")

# Marker genes per model: "Cell type=genes"; matched case-insensitively to the features.
models <- list(
  "huPBMC" = c("CD4 T cells=CD3E CD3D IL7R CD4 CCR7", "CD8 T cells=CD3E CD3D CD8A CD8B",
    "NK cells=NKG7 GNLY KLRD1 NCAM1", "B cells=MS4A1 CD79A CD79B CD19",
    "CD14 Monocytes=CD14 LYZ S100A8 S100A9", "FCGR3A Monocytes=FCGR3A MS4A7",
    "Dendritic cells=FCER1A CST3 CLEC10A", "Platelets=PPBP PF4"),
  "mmLiver" = c("Hepatocytes=Alb Apoa1 Ttr Cyp2e1", "Kupffer cells=Clec4f Vsig4 Cd5l Marco",
    "Endothelial cells=Kdr Pecam1 Stab2 Cdh5", "Stellate cells=Dcn Reln Lrat Des",
    "Cholangiocytes=Krt19 Epcam Spp1", "B cells=Cd79a Ms4a1 Cd19", "T cells=Cd3e Cd3d Cd3g",
    "NK cells=Nkg7 Klrb1c Gzma"),
  "mmLN-Spleen" = c("B cells=Cd79a Cd19 Ms4a1", "CD4 T cells=Cd3e Cd4 Il7r",
    "CD8 T cells=Cd3e Cd8a Cd8b1", "Tregs=Foxp3 Il2ra Ctla4", "NK cells=Nkg7 Klrb1c Ncr1",
    "Macrophages=Adgre1 C1qa Cd68", "Monocytes=Ly6c2 Ccr2", "Neutrophils=S100a8 S100a9 Ly6g",
    "Dendritic cells=Itgax H2-Ab1 Flt3", "pDCs=Siglech Bst2", "Erythroid cells=Hba-a1 Hbb-bs Gypa"),
  "mmBrain" = c("Excitatory neurons=Snap25 Slc17a7 Neurod6", "Inhibitory neurons=Snap25 Gad1 Gad2",
    "Astrocytes=Aqp4 Gfap Aldh1l1 Slc1a3", "Oligodendrocytes=Mog Mbp Plp1",
    "OPCs=Pdgfra Cspg4", "Microglia=Cx3cr1 P2ry12 Tmem119 Hexb", "Endothelial cells=Cldn5 Flt1",
    "Pericytes=Pdgfrb Rgs5 Vtn"),
  "huCD45+Skin" = c("T cells=CD3E CD3D CD2", "CD8 T cells=CD8A CD8B", "Tregs=FOXP3 IL2RA CTLA4",
    "NK cells=NKG7 GNLY KLRD1", "Langerhans cells=CD207 CD1A", "Macrophages=CD163 C1QA CD68",
    "Dendritic cells=CD1C FCER1A CLEC10A", "Mast cells=TPSAB1 CPA3 KIT",
    "B and plasma cells=MS4A1 CD79A JCHAIN"),
  "huBM" = c("HSPCs=CD34 PROM1 SPINK2", "Erythroid cells=HBB GYPA CA1",
    "Megakaryocytes=PF4 PPBP ITGA2B", "Myeloid progenitors=MPO ELANE AZU1",
    "Monocytes=CD14 LYZ S100A9", "Pre-B cells=VPREB1 DNTT", "B cells=MS4A1 CD79A",
    "Plasma cells=JCHAIN MZB1", "T cells=CD3E CD3D", "NK cells=NKG7 GNLY", "pDCs=LILRA4 CLEC4C"))

# The path given is sanitized (spaces escaped, and ,<>&" turned into _; on Windows the escape
# backslash also became "/"): undo the escape, else find the file beside the work folder whose
# sanitized path matches.
findRda <- function(s) {
  p <- gsub("\\ ", " ", s, fixed = TRUE)
  if (file.exists(p)) return(p)
  san <- function(x) { x <- gsub('[,<>&"]', "_", gsub(" ", "\\ ", x, fixed = TRUE))
                       if (onWin) gsub("\\", "/", x, fixed = TRUE) else x }
  hit <- Filter(function(f) san(f) == s, list.files(dirname(wd), full.names = TRUE))
  if (length(hit)) hit[[1]] else stop("Cannot find the .rda file: ", p)
}

tryCatch({
  dir.create(out, recursive = TRUE, showWarnings = FALSE)
  env <- new.env()
  objs <- mget(load(findRda(rdaArg), envir = env), envir = env)
  objs <- Filter(function(o) inherits(o, "Seurat"), objs)
  if (!length(objs)) stop("The .rda file holds no Seurat object")
  obj <- suppressMessages(suppressWarnings(UpdateSeuratObject(objs[[1]])))
  cells <- colnames(obj)

  # Features: the default assay's "data" slot (normalized values; equals counts if never normalized).
  mat <- GetAssayData(obj, assay = DefaultAssay(obj), slot = "data")
  if (!nrow(mat)) mat <- GetAssayData(obj, assay = DefaultAssay(obj), slot = "counts")

  # Clusters: seurat_clusters, else the identities when there are several, else all cells 1.
  cl <- obj@meta.data$seurat_clusters
  if (is.null(cl)) cl <- if (nlevels(droplevels(Idents(obj))) > 1) Idents(obj) else rep(1, length(cells))
  cl <- as.integer(droplevels(factor(cl)))          # 1..k in level order; NA becomes 0 below
  k <- max(cl, na.rm = TRUE)

  # Extra columns: numeric metadata, the cluster, the first two dimensions of each reduction.
  meta <- obj@meta.data[cells, , drop = FALSE]
  extra <- meta[, vapply(meta, is.numeric, TRUE), drop = FALSE]
  extra$Seurat_Cluster <- cl
  for (r in Reductions(obj)) {
    emb <- Embeddings(obj, r)
    emb <- emb[match(cells, rownames(emb)), seq_len(min(2, ncol(emb))), drop = FALSE]
    extra <- cbind(extra, as.data.frame(emb))
  }
  hdr <- make.unique(gsub('[,"\r\n]', "_", c("CellId", rownames(mat), colnames(extra))), sep = "_")

  # CellId is the row number (the import needs numbers); the barcodes are kept beside it.
  write.csv(data.frame(CellId = seq_along(cells), Barcode = cells), file.path(wd, "CellId_Barcodes.csv"), row.names = FALSE)
  writeLines(paste(hdr, collapse = ","), csv)
  for (s in split(seq_along(cells), ceiling(seq_along(cells) / 2000))) {    # in blocks: memory
    block <- cbind(s, t(as.matrix(mat[, s, drop = FALSE])), as.matrix(extra[s, , drop = FALSE]))
    block[is.na(block)] <- 0
    write.table(block, csv, append = TRUE, sep = ",", row.names = FALSE, col.names = FALSE)
  }

  # Model: each cluster gets the cell type whose markers have the highest mean z-score of the
  # cluster-mean expression (genes scaled across clusters).
  if (model != "None") {
    markers <- models[[sub("_", "-", model)]]
    if (is.null(markers)) stop("Unknown model: ", model)
    mu <- sapply(seq_len(k), function(i) Matrix::rowMeans(mat[, which(cl == i), drop = FALSE]))
    mu <- matrix(mu, nrow(mat), dimnames = list(toupper(rownames(mat)), NULL))
    sdv <- apply(mu, 1, sd); sdv[!is.finite(sdv) | sdv == 0] <- 1
    z <- if (k > 1) (mu - rowMeans(mu)) / sdv else mu
    types <- sub("=.*", "", markers)
    score <- do.call(rbind, lapply(strsplit(sub(".*=", "", markers), " "), function(g) {
      g <- intersect(toupper(g), rownames(z))                   # markers present in the data
      if (length(g)) colMeans(z[g, , drop = FALSE]) else rep(-Inf, k) }))
    lab <- if (all(score == -Inf)) paste0("Cluster_", seq_len(k)) else types[apply(score, 2, which.max)]
    write.csv(data.frame(Cell_Type = make.unique(lab, sep = "_"), Seurat_Cluster = seq_len(k)),
              file.path(out, "CellType_Dict.csv"), row.names = FALSE, quote = FALSE)
  }
}, error = function(e) {
  unlink(csv)
  dir.create(wd, recursive = TRUE, showWarnings = FALSE)
  writeLines(conditionMessage(e), file.path(wd, "err.txt"))
})
