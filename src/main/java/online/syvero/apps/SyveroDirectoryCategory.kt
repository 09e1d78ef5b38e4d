package online.syvero.apps

/**
 * One element of SyveroDirectory.categories, identified by its id string.
 */
data class SyveroDirectoryCategory(
    val id: String,
    val fa: String,
    val en: String,
)
