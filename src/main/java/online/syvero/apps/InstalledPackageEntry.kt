package online.syvero.apps

import androidx.compose.ui.graphics.ImageBitmap

data class InstalledPackageEntry(
    val id: String,
    val packageName: String?,
    val officialVersionCode: Long?,
    /** Installed version code used when no official version code is known. */
    val anyInstalledCode: Long? = null,
    val qaVersionCode: Long?,
    val versionName: String?,
    val installedSignerSha256: String?,
    val signatureConflict: Boolean,
    val differentStoreSigner: Boolean = false,
    val qaInstalled: Boolean,
    /** Whether a beta asset exists for this app. */
    val hasBetaAsset: Boolean,
    val iconBitmap: ImageBitmap?,
) {
    /**
     * Prefers the official code, then any installed code, then the QA code; null when none is
     * known.
     */
    val effectiveVersionCode: Long?
        get() = officialVersionCode ?: anyInstalledCode ?: qaVersionCode

    /**
     * A signature conflict counts as not installed even when a version code is present.
     */
    val isInstalled: Boolean
        get() = effectiveVersionCode != null && !signatureConflict
}
