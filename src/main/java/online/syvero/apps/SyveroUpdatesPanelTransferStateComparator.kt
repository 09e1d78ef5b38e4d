/*
 * Orders device apps by the transfer state found under each app's id in a Compose State map,
 * ranking states numerically and comparing ranks ascending.
 */
package online.syvero.apps

import androidx.compose.runtime.State

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SyveroUpdatesPanelTransferStateComparator(
    private val transferStates: State<Map<String, AppTransferState>>
) : Comparator<MarketDeviceApp> {
    override fun compare(first: MarketDeviceApp, second: MarketDeviceApp): Int {
        // Awaiting confirmation first, then active transfers, queued, paused, the store app, the rest
        fun rank(app: MarketDeviceApp): Int = when (transferStates.value[app.id]) {
            is AppTransferState.AwaitingConfirmation -> 0
            is AppTransferState.Downloading,
            is AppTransferState.Preparing,
            is AppTransferState.Verifying -> 1
            is AppTransferState.Queued -> 2
            is AppTransferState.Paused -> 3
            else -> if (app.id == "store") 4 else 5
        }
        // Smaller rank sorts first: a Queued app (2) precedes the store app with no entry (4);
        // equal ranks give 0.
        return compareValues(rank(first), rank(second))
    }
}
