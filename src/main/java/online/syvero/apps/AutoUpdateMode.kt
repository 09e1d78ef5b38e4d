package online.syvero.apps

/**
 * Auto-update policy mode.
 *
 * * [WIFI_ONLY] — update over Wi-Fi only; also the fallback for unknown keys.
 * * [ANY_NETWORK] — update over any network.
 * * [OFF] — no automatic updates.
 */
enum class AutoUpdateMode(val key: String) {
    WIFI_ONLY("wifi"), ANY_NETWORK("always"), OFF("off");

    fun label(lang: UiLang): String = when (this) {
        WIFI_ONLY -> tr(lang, "فقط وای‌فای", "Wi-Fi only", "Только Wi-Fi", "Wi-Fi فقط", "Yalnızca Wi-Fi")
        ANY_NETWORK -> tr(lang, "هر شبکه", "Any network", "Любая сеть", "أي شبكة", "Her ağ")
        OFF -> tr(lang, "خاموش", "Off", "Выкл.", "إيقاف", "Kapalı")
    }

    companion object {
        /**
         * Null or unknown keys map to WIFI_ONLY, matching AutoUpdateStatus's default mode.
         */
        fun fromKey(raw: String?): AutoUpdateMode =
            entries.find { it.key == raw } ?: WIFI_ONLY
    }
}
