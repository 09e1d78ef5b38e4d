/*
 * Draws one cell of a hub row: a 58dp column holding a rounded icon tile and a one-line label,
 * picked by index from items. Comparing activePack with the item's key sets one selected flag, and
 * that flag drives the tile fill, border, icon tint and label style together. A tap goes either to
 * onOpenGames or to onSelectPack, so the caller owns the active pack and recomposition repaints
 * the highlight.
 */
package online.syvero.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class StoreQuickHubRowItemContent(
    private val items: List<StoreQuickHubRowHubItem>,
    private val activePack: String,
    private val onOpenGames: () -> Unit,
    private val onSelectPack: (String) -> Unit,
    private val colors: SyveroColors
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an index outside that range throws.
        val item = items[index]
        val selected = activePack == item.key
        Column(
            modifier = Modifier
                .width(58.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // The games key goes only to onOpenGames and is never passed to onSelectPack;
                    // every other key is passed through as-is.
                    if (item.key == StoreSecondaryPackGames) onOpenGames() else onSelectPack(item.key)
                }
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A selected tile is filled solid with the tint and gets a 1.5dp border in the same
            // colour. An unselected tile uses the tint at 0.18 alpha in dark theme or the item's
            // bg in light theme, with a zero-width transparent border.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(
                        if (selected) item.tint
                        else if (colors.isDark) item.tint.copy(alpha = 0.18f)
                        else item.bg
                    )
                    .border(
                        width = if (selected) 1.5.dp else 0.dp,
                        color = if (selected) item.tint else Color.Transparent,
                        shape = RoundedCornerShape(15.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is white when selected so it shows against the solid tint fill.
                Icon(
                    imageVector = item.icon,
                    contentDescription = item.label,
                    modifier = Modifier.size(23.dp),
                    tint = if (selected) Color.White else item.tint
                )
            }
            // One line with an ellipsis keeps long labels inside the 58dp column.
            Text(
                text = item.label,
                color = if (selected) colors.ctaBg else colors.textPrimary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
