package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for a lazy list of products. Each call renders the product at index and builds its
 * pick and open callbacks.
 */
internal class StoreMediaItemContent(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val fa: Boolean,
    private val uiLang: UiLang,
    private val releasesById: Map<String, OfficialReleaseEntry>,
    private val effectiveRefreshKey: Int,
    private val selectedProductId: MutableState<String?>,
    private val transferStates: State<Map<String, AppTransferState>>,
    private val coroutineScope: CoroutineScope,
    private val groups: MutableState<List<CategoryGroupEntry>>,
    private val installedSnap: MutableState<Map<String, InstalledVersionInfo>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int
    ) {
        // dirty holds per-parameter change bits, three per parameter: scope uses bits 1–2 (mask 6)
        // and index uses bits 4–5 (mask 48).
        var dirty = changedFlags
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The caller gave no change info for scope, so compare it here: 4 means changed, 2 means
        // unchanged.
        if (changedFlags and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        // Same check for index: 32 means changed, 16 means unchanged.
        if (changedFlags and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // The body runs unless the masked bits equal 146, the all-unchanged pattern; otherwise the
        // earlier output is kept.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must be in 0 until items.size, otherwise this throws.
            val prod = items[index]
            composer.startReplaceGroup(-487266422)
            sourceInformation(composer, "CN(prod)*908@53218L31,909@53323L33,900@52470L940:MainActivity.kt#vzk7if")
            val cat = SyveroCatalogDefaults.categoryLabel(prod.category, groups.value, uiLang)
            val support = releasesById[prod.id]
            // A product with no transfer entry shows as Idle.
            val mediaTransferState = transferStates.value[prod.id] ?: AppTransferState.Idle
            val refreshKey = effectiveRefreshKey
            // Remembered pick callback, recreated when the selection state or the product changes
            sourceInformationMarkerStart(composer, 815588748, "CC(remember):MainActivity.kt#9igjgp")
            // Remembered slots are read in call order, so these two blocks must keep their order
            // and both run on every pass.
            val pickChanged = composer.changed(selectedProductId) or composer.changedInstance(prod)
            var pickValue = composer.rememberedValue()
            // Composer.Empty means this slot has no value yet, as on first composition.
            if (pickChanged || pickValue === Composer.Empty) {
                pickValue = SelectProductAction(prod, selectedProductId)
                composer.updateRememberedValue(pickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onPick = pickValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Remembered open callback, recreated when any of its captured inputs change
            sourceInformationMarkerStart(composer, 815592110, "CC(remember):MainActivity.kt#9igjgp")
            // Non-short-circuit or, so every changed call runs and stores its input, even after
            // one has already reported a change.
            val openChanged = composer.changedInstance(context) or composer.changedInstance(releasesById) or
                composer.changed(selectedProductId) or composer.changed(transferStates) or
                composer.changedInstance(coroutineScope) or composer.changedInstance(prod)
            var openValue = composer.rememberedValue()
            if (openChanged || openValue === Composer.Empty) {
                openValue = OpenProductAction(
                    shared = prod,
                    context = context,
                    releasesById = releasesById,
                    coroutineScope = coroutineScope,
                    installedSnap = installedSnap,
                    selectedProductId = selectedProductId,
                    transferStates = transferStates,
                )
                composer.updateRememberedValue(openValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = openValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            // A $changed of 0 makes the card compare each argument itself.
            StoreMediaSpotlightCard(
                context,
                shared = prod,
                fa = fa,
                cat = cat,
                support = support,
                mediaTransferState = mediaTransferState,
                refreshKey = refreshKey,
                onPick = onPick,
                onOpen = onOpen,
                `$composer` = composer,
                `$changed` = 0,
                `$default` = 128,
            )
            // Closes the group from startReplaceGroup; the two must stay paired on every path
            // through the body.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing is recomposed, and the group's previous content is reused.
            composer.skipToGroupEnd()
        }
    }
}
