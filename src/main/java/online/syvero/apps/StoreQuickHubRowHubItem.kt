/*
 * Data for one quick-hub entry: its key, label, icon and two colors.
 */
package online.syvero.apps

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class StoreQuickHubRowHubItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val bg: Color
)
