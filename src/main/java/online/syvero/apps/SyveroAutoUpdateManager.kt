/*
 * Keeps the auto-update mode and the last check time in shared preferences and mirrors them, with
 * a checking flag and an eligible-update count, in a state flow for observers. initialize loads
 * the stored values into the flow, and setMode writes a new mode to both places.
 * runDiscoveryAndMaybeAutoUpdate refreshes catalog identities, fetches a release snapshot, stamps
 * the check time and may start downloads through updateAllNow, which relies on findEligibleUpdates
 * to pick installed apps with newer releases.
 */
package online.syvero.apps

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

object SyveroAutoUpdateManager {
  const val PREFS_NAME = "syvero_auto_update_prefs"
  private const val KEY_MODE = "auto_update_mode"
  private const val KEY_LAST_CHECK = "last_checked_epoch_ms"

  /**
   * Single shared status; every writer below either copies it with changed fields or replaces it
   * whole.
   */
  private val _status = MutableStateFlow(AutoUpdateStatus())
  val status: StateFlow<AutoUpdateStatus> = _status.asStateFlow()

  /**
   * True only when the active network reports both internet and not-metered capabilities; a
   * missing service, network or capabilities object, or any exception, gives false.
   */
  fun isCurrentlyUnmetered(context: Context): Boolean {
    return runCatching {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      val net = cm?.activeNetwork ?: return@runCatching false
      val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }.getOrDefault(false)
  }

  suspend fun initialize(context: Context): AutoUpdateMode = withContext(Dispatchers.IO) {
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // With no stored key the mode defaults to WIFI_ONLY.
    val mode = AutoUpdateMode.fromKey(prefs.getString(KEY_MODE, AutoUpdateMode.WIFI_ONLY.key))
    // Stays 0 until a discovery run has stored a time.
    val checkedAt = prefs.getLong(KEY_LAST_CHECK, 0L)
    _status.value = _status.value.copy(mode = mode, lastCheckedEpochMs = checkedAt)
    mode
  }

  suspend fun setMode(context: Context, mode: AutoUpdateMode) = withContext(Dispatchers.IO) {
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // apply writes asynchronously, while the flow is updated at once.
    prefs.edit().putString(KEY_MODE, mode.key).apply()
    _status.value = _status.value.copy(mode = mode)
  }

  suspend fun runDiscoveryAndMaybeAutoUpdate(
    context: Context,
    unmeteredGuaranteed: Boolean = false,
    forceRequestWifiJobIfNeeded: Boolean = false,
    allowBackgroundDownload: Boolean = false,
    forceRefresh: Boolean = false,
  ): OfficialReleaseSnapshot? = withContext(Dispatchers.IO) {
    val appCtx = context.applicationContext
    // Set before any work so observers see a check in progress; each exit path below clears it.
    _status.value = _status.value.copy(checkingNow = true)
    try {
      // Refreshing the catalog identities is best-effort; the release check runs regardless.
      try {
        val directory = SyveroDirectoryV2.read(appCtx, forceRefresh)
        OfficialBetaUpdater.registerCatalogIdentities(SyveroCatalogDefaults.fromDirectory(directory))
      } catch (_: Exception) {
      }
      val snap = OfficialBetaUpdater.check(appCtx, forceRefresh)
      val now = System.currentTimeMillis()
      val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      val mode = AutoUpdateMode.fromKey(prefs.getString(KEY_MODE, AutoUpdateMode.WIFI_ONLY.key))
      // The time is stored once the release check succeeds, whether or not a download follows.
      prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
      val eligible = findEligibleUpdates(appCtx, snap)
      // Downloads start on their own only when background downloads are allowed, the mode permits
      // this network (any network, or Wi-Fi only on an unmetered one) and installs are permitted,
      // so an automatic run never opens the permission screen that updateAllNow asks for.
      val networkAllowed = mode == AutoUpdateMode.ANY_NETWORK ||
          (mode == AutoUpdateMode.WIFI_ONLY && (unmeteredGuaranteed || isCurrentlyUnmetered(appCtx)))
      if (allowBackgroundDownload && networkAllowed && eligible.isNotEmpty() &&
          appCtx.packageManager.canRequestPackageInstalls()
      ) {
        updateAllNow(appCtx, snap)
      }
      // Replaces the whole status, clearing checkingNow and recording how many entries are eligible
      // now.
      _status.value = AutoUpdateStatus(mode, now, false, eligible.size)
      snap
    } catch (e: CancellationException) {
      _status.value = _status.value.copy(checkingNow = false)
      throw e
    } catch (_: Throwable) {
      _status.value = _status.value.copy(checkingNow = false)
      null
    }
  }

  fun updateAllNow(context: Context, snapshot: OfficialReleaseSnapshot?) {
    val appCtx = context.applicationContext
    // A null snapshot falls back to the cached one; with neither, nothing happens.
    val snap = snapshot ?: OfficialBetaUpdater.currentCachedSnapshot() ?: return
    
    if (!appCtx.packageManager.canRequestPackageInstalls()) {
      // Downloads do not start here, so the caller has to call again once the permission is
      // granted.
      OwnerBetaPrograms.requestInstallPermission(context)
      return
    }

    val eligible = findEligibleUpdates(appCtx, snap)
    val withoutStore = eligible.filterNot { it.id == "store" }
    // The store entry is left out whenever anything else is eligible: eligible [a, store] targets
    // [a], while eligible [store] targets [store].
    val target = withoutStore.ifEmpty { eligible }
    // Only the first entry gets true as the third argument.
    target.forEachIndexed { index, pkg ->
      SyveroDownloadEngine.startOrResumeOfficial(context, pkg, index == 0)
    }
  }

  fun findEligibleUpdates(context: Context, snapshot: OfficialReleaseSnapshot): List<OfficialReleaseEntry> {
    return snapshot.entries
      .filter { entry ->
        if (entry.minSdk > Build.VERSION.SDK_INT) return@filter false
        if (OfficialBetaUpdater.hasSignatureConflict(context, entry.id)) return@filter false
        val installed = OfficialBetaUpdater.installedVersionCode(context, entry.id)
        // Apps that are not installed are skipped; installed 5 with entry 6 is eligible, entry 5
        // is not.
        installed != null && entry.versionCode > installed
      }
      // The store entry goes last.
      .sortedBy { if (it.id == "store") 1 else 0 }
  }
}
