package online.syvero.apps

/* ─────────────────────────── Directory ─────────────────────────── */

data class SyveroDirectory(
    val schemaVersion: Int,
    val generatedAt: String,
    val categories: List<SyveroDirectoryCategory>,
    val entries: List<SyveroDirectoryEntry>,
)
