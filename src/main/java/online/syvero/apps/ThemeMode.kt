/*
 * Defines the three theme choices with string keys and localized labels, and looks up a choice
 * from a stored key.
 */
package online.syvero.apps

/** حالت تم: پیروی از سیستم، روشن یا تاریک. */
enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    fun label(lang: UiLang): String = when (this) {
        SYSTEM -> tr(lang, "سیستم", "System", "Система", "النظام", "Sistem")
        LIGHT -> tr(lang, "روشن", "Light", "Светлая", "فاتح", "Açık")
        DARK -> tr(lang, "تیره", "Dark", "Тёмная", "داكن", "Koyu")
    }

    companion object {
        /**
         * Any unknown or null key falls back to SYSTEM, so fromKey("dim") returns SYSTEM.
         */
        fun fromKey(key: String?): ThemeMode =
            entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
