package online.syvero.apps

/**
 * Persisted per-app language preference.
 *
 * * [SYSTEM] — no per-app override; follow the device language.
 * * The others pin the app's UI language.
 */
enum class AppLangPref(val key: String) {
    SYSTEM("system"), FA("fa"), EN("en"), RU("ru"), AR("ar"), TR("tr");

    /** Chip label: System in the UI language, the others by their own native names. */
    fun label(lang: UiLang): String = when (this) {
        SYSTEM -> tr(lang, "سیستم", "System", "Система", "النظام", "Sistem")
        FA -> "فارسی"
        EN -> "English"
        RU -> "Русский"
        AR -> "العربية"
        TR -> "Türkçe"
    }

    companion object {
        /**
         * Null or unrecognised keys fall back to SYSTEM, so no override applies.
         */
        fun fromKey(raw: String?): AppLangPref = entries.find { it.key == raw } ?: SYSTEM
    }
}
