package online.syvero.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * The one handler behind every card's primary button. The transfer state decides first (confirm,
 * pause, resume), then the installed entry and the release (update, open, download); anything
 * else opens the product's detail. A refusal ends as the transfer's Failed state (the engine's own
 * checks) or a short Toast.
 */
fun handleCardPrimaryAction(
    context: Context,
    releasesById: Map<String, OfficialReleaseEntry>,
    scope: CoroutineScope,
    installedSnap: MutableState<InstalledAppsSnapshot>,
    selectedProductId: MutableState<String?>,
    transferStates: State<Map<String, AppTransferState>>,
    product: StoreProduct,
) {
    val id = product.id
    val release = releasesById[id]
    val entry = installedSnap.value.entry(id)
    val app = MarketDeviceApp(
        id, product, entry?.officialVersionCode, entry?.effectiveVersionCode, entry?.versionName, release,
        entry?.signatureConflict == true, entry?.differentStoreSigner == true,
    )
    try {
        when (transferStates.value[id]) {
            is AppTransferState.AwaitingConfirmation -> {
                // A vanished ready file drops the records, so the release is fetched again.
                if (!SyveroDownloadEngine.launchDeferredConfirmation(context, id) &&
                    !SyveroDownloadEngine.hasDeferredConfirmation(id) && release != null
                ) SyveroDownloadEngine.startOrResumeOfficial(context, release)
            }
            is AppTransferState.Downloading, is AppTransferState.Preparing, is AppTransferState.Queued ->
                SyveroDownloadEngine.pause(id)
            is AppTransferState.Paused, is AppTransferState.Failed ->
                if (release != null) SyveroDownloadEngine.startOrResumeOfficial(context, release)
                else selectedProductId.value = id
            is AppTransferState.Verifying -> selectedProductId.value = id
            else -> when {
                app.hasAnyUpdate -> SyveroDownloadEngine.startOrResumeOfficial(context, release!!)
                app.installed -> if (entry?.qaInstalled == true) OwnerBetaPrograms.launchInstalled(context, id)
                else OfficialBetaUpdater.launchInstalled(context, id)
                release != null && app.compatible -> SyveroDownloadEngine.startOrResumeOfficial(context, release)
                else -> selectedProductId.value = id
            }
        }
    } catch (e: Exception) {
        val prefs = context.getSharedPreferences("vazinapps_preview_prefs", Context.MODE_PRIVATE)
        val pref = AppLangPref.fromKey(prefs.getString("language_mode", null))
        val lang = UiLang.entries.firstOrNull { it.code == pref.key }
            ?: SyveroLocale.resolveSystemLang(context.resources.configuration)
        Toast.makeText(
            context,
            tr(lang, "این کار انجام نشد", "This action could not be completed", "Не удалось выполнить действие", "تعذر إتمام هذا الإجراء", "Bu işlem tamamlanamadı"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
