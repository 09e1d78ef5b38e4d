/*
 * Defines four store sort orders, each with a short string key, and turns each order into a
 * display label through tr.
 */
package online.syvero.apps

/** ترتیب نمایش فروشگاه. */
enum class StoreSortOption(val key: String) {
    FEATURED("featured"),
    ALPHABETICAL("alpha"),
    SMALLEST_SIZE("size"),
    INSTALLED_FIRST("installed");

    /**
     * A true flag selects Farsi and false selects English, and both then share the language-based
     * label below.
     */
    fun label(fa: Boolean): String = label(if (fa) UiLang.FA else UiLang.EN)

    fun label(lang: UiLang): String = when (this) {
        FEATURED -> tr(lang, fa = "پیشنهادی", ru = "Рекомендуемые", en = "Featured")
        ALPHABETICAL -> tr(lang, fa = "حروف الفبا", ru = "А–Я", en = "A–Z")
        SMALLEST_SIZE -> tr(lang, fa = "کم‌حجم‌ترین", ru = "По размеру", en = "Smallest")
        INSTALLED_FIRST -> tr(lang, fa = "نصب‌شده‌ها", ru = "Установленные", en = "Installed")
    }
}
