/*
 * Groups update entries with the time of the check and a publication flag.
 */
package online.syvero.apps

data class SyveroUpdateSnapshot(
    val checkedAt: String,
    val publicationEnabled: Boolean,
    val entries: List<SyveroUpdateEntry>
)
