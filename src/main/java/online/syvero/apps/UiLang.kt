package online.syvero.apps

/** زبان رابط کاربری. */
enum class UiLang(val code: String, val isRtl: Boolean) {
    FA("fa", true),
    EN("en", false),
    RU("ru", false),
    AR("ar", true),
    TR("tr", false);

    val isFa get() = this == FA
    val isRu get() = this == RU

    /** متن برند در هر زبان */
    val brandTitle: String
        get() = when (this) {
            // Latin and Cyrillic titles are upper-case; Persian and Arabic have no letter case, so
            // they match appDisplayName.
            FA -> "برنامه‌های وزین"
            RU -> "ПРИЛОЖЕНИЯ ВАЗИН"
            AR -> "تطبيقات وزين"
            TR -> "SYVERO UYGULAMALARI"
            EN -> "SYVERO APPS"
        }

    /** نام نمایشی برنامه در هر زبان */
    val appDisplayName: String
        get() = when (this) {
            FA -> "برنامه‌های وزین"
            RU -> "Приложения Вазин"
            AR -> "تطبيقات وزين"
            TR -> "Syvero Uygulamaları"
            EN -> "Syvero Apps"
        }

    /**
     * زبان بعدی در چرخهٔ دکمهٔ pill:
     * فارسی → انگلیسی → روسی → عربی → ترکی → فارسی.
     */
    val nextTogglePref: AppLangPref
        get() = when (this) {
            // Each language appears once, so five presses return to the start; a new entry must be
            // added here to be reachable.
            FA -> AppLangPref.EN
            EN -> AppLangPref.RU
            RU -> AppLangPref.AR
            AR -> AppLangPref.TR
            TR -> AppLangPref.FA
        }

    /** برچسب کوتاه زبان فعلی روی pill. */
    val pillBadgeText: String
        get() = when (this) {
            FA -> "FA"
            RU -> "RU"
            AR -> "AR"
            TR -> "TR"
            EN -> "EN"
        }
}
