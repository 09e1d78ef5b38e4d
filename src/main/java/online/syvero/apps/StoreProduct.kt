package online.syvero.apps

import androidx.compose.ui.graphics.Color

data class StoreProduct(
    val id: String,
    val nameEn: String,
    val nameFa: String,
    val category: String,
    val descriptionFa: String,
    val descriptionEn: String,
    val colorStart: Color,
    val colorEnd: Color,
    val symbol: String,
    val platform: String,
    val websiteUrl: String? = null,
    val kind: String = "application",
    val atlasStatus: String = "candidate",
    val packageName: String? = null,
    val expectedSignerSha256: String? = null,
    val publisherFa: String = "ناشر نمونه",
    val publisherEn: String = "Example Publisher",
    val publisherVerified: Boolean = true,
    val firstParty: Boolean = true,
    val iconUrl: String? = null,
    val screenshotUrls: List<String> = emptyList(),
    val catalogVersionName: String? = null,
    val catalogSizeBytes: Long? = null,
    val minSdk: Int = 26,
    val updatedAt: String? = null,
    val featured: Boolean = false,
    val editorsChoice: Boolean = true,
    val tags: List<String> = emptyList(),
    val permissionsFa: List<String> = emptyList(),
) {
    fun displayName(fa: Boolean): String = if (fa) nameFa else nameEn

    fun displayName(lang: UiLang): String = when (lang) {
        UiLang.FA -> nameFa
        UiLang.EN -> nameEn
        // Russian uses the SyveroLocale name for this id, falling back to English when it has none.
        // Arabic and Turkish always show English.
        UiLang.RU -> SyveroLocale.productNameRu(id) ?: nameEn
        UiLang.AR -> nameEn
        UiLang.TR -> nameEn
    }

    /**
     * Short product name: the [displayName] without a bracket or dash subtitle.
     */
    fun shortName(lang: UiLang): String = splitTitle(displayName(lang)).first

    /**
     * Subtitle split off the [displayName].
     * Returns null when the display name has no subtitle or it is blank.
     */
    fun tagline(lang: UiLang): String? = splitTitle(displayName(lang)).second

    /** (short, tagline) split of a full title. */
    private fun splitTitle(full: String): Pair<String, String?> {
        val trimmed = full.trim()

        // Either "Name (subtitle)" or "Name — subtitle"
        val paren = trimmed.indexOf(" (")
        // Only a paren group that closes the title counts, so "Syvero (Notes)" gives ("Syvero",
        // "Notes"), while "Syvero (Notes) Pro" falls through to the dash checks. "Syvero ()" gives a
        // null tagline.
        if (paren > 0 && trimmed.endsWith(")")) {
            val short = trimmed.substring(0, paren).trim()
            val inner = trimmed.substring(paren + 2, trimmed.length - 1).trim()
            return short to inner.ifBlank { null }
        }
        // Separators are tried in list order, not by position in the title. "A - B — C" splits at
        // the em dash into ("A - B", "C").
        for (sep in listOf(" — ", " – ", " - ")) {
            val i = trimmed.indexOf(sep)
            if (i > 0) {
                val short = trimmed.substring(0, i).trim()
                val tag = trimmed.substring(i + sep.length).trim()
                return short to tag.ifBlank { null }
            }
        }
        // A title with no subtitle is returned whole, trimmed.
        return trimmed to null
    }

    fun secondaryName(fa: Boolean): String = if (fa) nameEn else nameFa

    /**
     * This gives the name in the other script beside the display name, so Arabic and Turkish pair
     * English with Persian.
     */
    fun secondaryName(lang: UiLang): String = when (lang) {
        UiLang.FA -> nameEn
        UiLang.EN -> nameFa
        UiLang.RU -> nameEn
        UiLang.AR -> nameFa
        UiLang.TR -> nameFa
    }

    fun summary(fa: Boolean): String = if (fa) descriptionFa else descriptionEn

    fun summary(lang: UiLang): String = when (lang) {
        UiLang.FA -> descriptionFa
        UiLang.EN -> descriptionEn
        UiLang.RU -> SyveroLocale.productSummaryRu(id) ?: descriptionEn
        UiLang.AR -> descriptionEn
        UiLang.TR -> descriptionEn
    }

    fun publisherName(fa: Boolean): String = if (fa) publisherFa else publisherEn

    fun publisherName(lang: UiLang): String = when (lang) {
        UiLang.FA -> publisherFa
        UiLang.EN -> publisherEn
        UiLang.RU -> SyveroLocale.publisherRu(publisherEn)
        UiLang.AR -> SyveroLocale.publisherAr(publisherEn)
        UiLang.TR -> SyveroLocale.publisherTr(publisherEn)
    }

    /**
     * Either field marks a game, so a product with kind "application" in category "games" still
     * counts.
     */
    val isGame: Boolean get() = kind == "game" || category == "games"
}
