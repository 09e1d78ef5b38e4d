package online.syvero.apps

import android.content.Context

class SyveroUpdatesPanelAutoUpdateModeSetter(
    private val context: Context,
    private val mode: AutoUpdateMode
) {
    /**
     * Suspends until SyveroAutoUpdateManager.setMode returns, so it must run inside a coroutine.
     */
    suspend fun setMode() {
        SyveroAutoUpdateManager.setMode(context, mode)
    }
}
