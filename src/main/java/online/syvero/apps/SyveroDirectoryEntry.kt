/*
 * Holds one app listing in a directory, with names and descriptions in two languages, grouping,
 * platforms, publisher details, media and release metadata. As a data class it has value equality,
 * copy and toString, and no other behavior.
 */
package online.syvero.apps

/**
 * Omitted arguments take defaults: publisherVerified and firstParty are true and minSdk is 26.
 * Lists default to empty and the other optional fields to null. Any entry from a different or
 * unverified publisher must pass these values explicitly.
 */
data class SyveroDirectoryEntry(
    val id: String,
    val name: String,
    val nameFa: String,
    val descriptionFa: String,
    val descriptionEn: String,
    val group: String,
    val platforms: List<String>,
    val kind: String,
    val symbol: String,
    val officialUrl: String?,
    val atlasStatus: String,
    val packageName: String? = null,
    val expectedSignerSha256: String? = null,
    val publisherFa: String = "ناشر نمونه",
    val publisherEn: String = "Example Publisher",
    val publisherVerified: Boolean = true,
    val firstParty: Boolean = true,
    val iconUrl: String? = null,
    val screenshotUrls: List<String> = emptyList(),
    val versionName: String? = null,
    val sizeBytes: Long? = null,
    val minSdk: Int = 26,
    val updatedAt: String? = null,
    val featured: Boolean = false,
    val editorsChoice: Boolean = false,
    val tags: List<String> = emptyList(),
    val permissionsFa: List<String> = emptyList(),
)
