package online.syvero.apps

import androidx.compose.runtime.State

import java.util.Comparator

import kotlin.comparisons.compareValues

class SyveroUpdatesPanelTransferStateComparator<T>(
    private val transferStates: State<Map<String, AppTransferState>>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
                            // Both casts throw ClassCastException unless every element is a
                            // MarketDeviceApp, whatever T is declared as.
                            val first = a as MarketDeviceApp
                            val second = b as MarketDeviceApp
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
                            // Equal ranks give 0, so a stable sort keeps the incoming order within
                            // each group. Example: queued (2) against the store app (4) returns
                            // negative, putting queued first.
                            return compareValues(rank(first), rank(second))
                        }
}
