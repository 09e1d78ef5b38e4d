/*
 * Exposes one stored composable lambda that draws the rounded close icon; as an object property it
 * is built once, so every caller gets the same instance.
 */
package online.syvero.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Cached white close-icon lambda used by the product detail screen. */
object ProductDetailComposables {
    /**
     * The content description is fixed English text and does not follow the UiLang choice used
     * elsewhere.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Close",
            tint = Color.White,
        )
    }
}
