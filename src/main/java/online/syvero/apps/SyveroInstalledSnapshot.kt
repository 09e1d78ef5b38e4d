/*
 * Exposes an installed-apps snapshot to composables, defaulting to a default-constructed instance.
 */
package online.syvero.apps

import androidx.compose.runtime.staticCompositionLocalOf

val LocalInstalledSnapshot = staticCompositionLocalOf { InstalledAppsSnapshot() }
