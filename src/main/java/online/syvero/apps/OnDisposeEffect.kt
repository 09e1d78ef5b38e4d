/*
 * Compose effect result whose disposal unregisters a lifecycle observer.
 */
package online.syvero.apps

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class OnDisposeEffect(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null lifecycle, disposal does nothing.
        lifecycle?.removeObserver(observer)
    }
}
