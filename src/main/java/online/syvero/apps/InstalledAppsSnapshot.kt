package online.syvero.apps

/**
 * Result of scanning the installed packages.
 * [byId] maps app ids to the entries found on the device.
 * [resumableBytesById] holds partially downloaded byte counts per app id.
 */
data class InstalledAppsSnapshot(
    val ownerDebugMode: Boolean = false,
    val canInstallPackages: Boolean = false,
    val byId: Map<String, InstalledPackageEntry> = emptyMap(),
    /** Bytes already downloaded for a resumable download, per app id. */
    val resumableBytesById: Map<String, Long> = emptyMap(),
    val scannedCount: Int = 0,
    /** Scanned packages that verified as installed. */
    val verifiedInstalledCount: Int = 0,
    /** Scanned packages counted as conflicts. */
    val conflictCount: Int = 0,
) {
    /**
     * Returns null for an id that has no entry in byId, so a missing app yields no entry rather
     * than an exception.
     */
    fun entry(id: String): InstalledPackageEntry? = byId[id]
}
