package online.syvero.apps

/** حالت تم: پیروی از سیستم، روشن یا تاریک. */
enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /**
         * Null or unknown keys fall back to SYSTEM, so lookup never fails.
         */
        fun fromKey(key: String?): ThemeMode =
            entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
