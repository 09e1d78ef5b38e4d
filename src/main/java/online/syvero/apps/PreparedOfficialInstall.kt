package online.syvero.apps

import java.io.File

/** A prepared APK file together with its release entry and snapshot. */
data class PreparedOfficialInstall(
    val file: File,
    val entry: OfficialReleaseEntry,
    val snapshot: OfficialReleaseSnapshot
)
