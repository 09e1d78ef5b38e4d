/*
 * Builds the Updates tab from the catalog products and the installed-apps snapshot. Products with
 * an installed entry become rows, with those that have an update sorted first, under a header with
 * counts, a row of auto-update mode chips and the update-all and check-now buttons. The chips and
 * the check button follow SyveroAutoUpdateManager's status flow, and their clicks run manager work
 * in the composition's coroutine scope. A check hands any new release snapshot back through
 * onSnapshot, while row actions write into the shared installedSnap, selectedProductId and saved
 * states.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Updates tab: the installed catalog products, those with an update first, auto-update mode,
 * update all and check now.
 */
@Composable
internal fun SyveroUpdatesPanel(
    context: Context,
    products: List<StoreProduct>,
    groups: Map<String, Pair<String, String>>,
    releasesById: Map<String, OfficialReleaseEntry>,
    snapshot: OfficialReleaseSnapshot?,
    installedSnap: MutableState<InstalledAppsSnapshot>,
    selectedProductId: MutableState<String?>,
    transferStates: State<Map<String, AppTransferState>>,
    saved: MutableState<Set<String>>,
    refreshKey: Int,
    onSnapshot: (OfficialReleaseSnapshot) -> Unit,
) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    // Collected as Compose state, so the selected chip and whether the check button is enabled
    // follow the manager, not the clicks made here.
    val status by SyveroAutoUpdateManager.status.collectAsState()
    val scope = rememberCoroutineScope()
    // A product with no snapshot entry is dropped before the installed filter, and its release is
    // null when releasesById lacks its id. Reading installedSnap.value here makes a new snapshot,
    // such as a rescan, rebuild the list. compareByDescending on a Boolean puts true first, so
    // rows with any update lead, and ties go to the transfer-state comparator.
    val apps = products.mapNotNull { p ->
        installedSnap.value.entry(p.id)?.let { e ->
            MarketDeviceApp(p.id, p, e.officialVersionCode, e.effectiveVersionCode, e.versionName, releasesById[p.id], e.signatureConflict, e.differentStoreSigner)
        }
    }.filter { it.installed }
        .sortedWith(compareByDescending<MarketDeviceApp> { it.hasAnyUpdate }.then(SyveroUpdatesPanelTransferStateComparator(transferStates)))
    // Counted over installed rows only: with three installed apps of which one has an update, the
    // header reads 1 of 3 and Update all is shown.
    val updates = apps.count { it.hasAnyUpdate }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Column {
            Text(tr(lang, "به‌روزرسانی برنامه‌ها", "App updates", "Обновления приложений", "تحديثات التطبيقات", "Uygulama güncellemeleri"), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // Only the Persian text passes both numbers through SyveroFormat.formatInt; the other
            // languages interpolate the raw Ints.
            Text(
                tr(
                    lang,
                    "${SyveroFormat.formatInt(updates, true)} به‌روزرسانی از ${SyveroFormat.formatInt(apps.size, true)} برنامهٔ نصب‌شده",
                    "$updates updates of ${apps.size} installed apps",
                    "Обновлений: $updates из ${apps.size} установленных",
                    "$updates تحديثات من ${apps.size} تطبيقات مثبّتة",
                    "${apps.size} yüklü uygulamadan $updates güncelleme",
                ),
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
        } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap only launches setMode; the chip turns selected once status.mode reports
                // the new mode.
                AutoUpdateMode.entries.forEach { mode ->
                    SettingsChip(mode.label(lang), status.mode == mode) { scope.launch { SyveroUpdatesPanelAutoUpdateModeSetter(context, mode).setMode() } }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hidden when nothing has an update; it passes the snapshot parameter as is, which
                // may be null.
                if (updates > 0) {
                    Button(
                        onClick = { SyveroAutoUpdateManager.updateAllNow(context, snapshot) },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.ctaBg, contentColor = colors.ctaFg),
                    ) { Text(tr(lang, "به‌روزرسانی همه", "Update all", "Обновить все", "تحديث الكل", "Tümünü güncelle"), fontWeight = FontWeight.Bold) }
                }
                // Forces a refresh; a null result leaves the caller's snapshot unchanged. The
                // button stays disabled while status.checkingNow is true, so a tap during a
                // running check does nothing.
                OutlinedButton(
                    onClick = { scope.launch { SyveroAutoUpdateManager.runDiscoveryAndMaybeAutoUpdate(context, forceRefresh = true)?.let(onSnapshot) } },
                    enabled = !status.checkingNow,
                    shape = RoundedCornerShape(12.dp),
                ) { Text(tr(lang, "بررسی اکنون", "Check now", "Проверить сейчас", "افحص الآن", "Şimdi kontrol et"), color = colors.textPrimary) }
            }
        }
        // The header, chips and buttons stay above this message, so Check now is still reachable
        // with nothing installed.
        if (apps.isEmpty()) item {
            Text(
                tr(lang, "هیچ برنامه‌ای از این فروشگاه نصب نیست", "No apps from this store are installed", "Приложения из магазина не установлены", "لا توجد تطبيقات مثبّتة من هذا المتجر", "Bu mağazadan yüklü uygulama yok"),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // Rows are keyed by product id, and LazyColumn needs unique keys, so two products sharing
        // an id would fail here. A product with no transfer entry shows as Idle.
        items(apps, key = { it.id }) { app ->
            MarketAppRowCard(
                context = context,
                product = app.product,
                fa = lang.isFa,
                categoryLabel = SyveroCatalogDefaults.categoryLabel(app.product.category, groups, lang),
                saved = app.id in saved.value,
                release = app.release,
                transferState = transferStates.value[app.id] ?: AppTransferState.Idle,
                refreshKey = refreshKey,
                onOpen = SelectProductOnClick(app.product, selectedProductId),
                onToggleSave = SaveProductOnClick(app.product, scope, saved, context),
                onPrimaryAction = ProductPrimaryActionOnClick(app.product, context, releasesById, scope, installedSnap, selectedProductId, transferStates),
            )
        }
    }
}
