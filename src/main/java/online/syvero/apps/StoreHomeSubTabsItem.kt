/*
 * Draws one sub-tab entry in a lazy row as an icon and label above a short underline bar. The
 * entry at the given index is looked up in items, and its key is compared with activeSubTab. That
 * single comparison sets the colour, the font weight and the bar width. A tap only reports the key
 * to onSelectSubTab, so the caller must pass a new activeSubTab to move the highlight.
 */
package online.syvero.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class StoreHomeSubTabsItem(
  private val items: List<Triple<String, ImageVector, String>>,
  private val activeSubTab: String,
  private val onSelectSubTab: (String) -> Unit,
  private val colors: SyveroColors,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    // Each Triple holds the key, the icon and the visible label, in that order.
    val (key, icon, label) = items[index]
    // Selection uses exact string equality, so every item that shares the active key shows as
    // selected.
    val selected = activeSubTab == key
    Column(
      modifier = Modifier
        .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
        .clickable { onSelectSubTab(key) }
        .padding(horizontal = 10.dp, vertical = 6.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
      ) {
        Icon(
          imageVector = icon,
          contentDescription = null,
          tint = if (selected) colors.ctaBg else colors.textSecondary,
          modifier = Modifier.size(15.dp),
        )
        Text(
          text = label,
          color = if (selected) colors.ctaBg else colors.textSecondary,
          fontSize = 12.5.sp,
          fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
          maxLines = 1,
        )
      }
      Spacer(Modifier.height(6.dp))
      Box(
        Modifier
          .height(3.dp)
          .width(if (selected) 36.dp else 0.dp)
          .clip(CircleShape)
          .background(
            if (selected) colors.ctaBg else Color.Transparent,
          ),
      )
    }
  }

}
