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

    companion object {
        /**
         * Null or unknown keys map to WIFI_ONLY, matching AutoUpdateStatus's default mode.
         */
        fun fromKey(raw: String?): AutoUpdateMode =
            entries.find { it.key == raw } ?: WIFI_ONLY
    }
}
