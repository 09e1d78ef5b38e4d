package online.syvero.apps

/** Snapshot of the auto-update state. */
data class AutoUpdateStatus(
    val mode: AutoUpdateMode = AutoUpdateMode.WIFI_ONLY,
    val lastCheckedEpochMs: Long = 0L,
    val checkingNow: Boolean = false,
    val availableUpdateCount: Int = 0,
)
