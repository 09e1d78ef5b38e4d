/*
 * Draws a rounded square icon for a store product at a given size. An installed app's bitmap from
 * LocalInstalledSnapshot is preferred, then a remote image loaded from product.iconUrl, then a
 * packaged drawable chosen for three fixed ids. When none of these exist, a tile filled with the
 * product's two-colour gradient shows a white vector icon, picked first by id and then by
 * category. Both paths use the same corner shape, derived from size.
 */
package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SyveroProductIcon(
    context: Context,
    product: StoreProduct,
    size: Dp = 56.dp,
    refreshKey: Int = 0,
) {
    val colors = LocalSyveroColors.current
    val installedSnapshot = LocalInstalledSnapshot.current
    // Corner radius scales with the tile: at the default 56.dp it is about 12.3.dp, so icons of
    // every size keep the same rounded proportion.
    val shape = RoundedCornerShape(size * 0.22f)
    // The pixel size requested for the remote image never drops below 160; at 56.dp on a density
    // of 2.0, the 112 px result is raised to 160.
    val iconPx = LocalDensity.current.run { size.roundToPx() }.coerceAtLeast(160)
    val installedEntry = installedSnapshot.entry(product.id)
    val remoteIcon = rememberRemoteStoreImage(context, product.iconUrl, iconPx)
    // rememberRemoteStoreImage is called unconditionally, which keeps the composable's call order
    // stable, but its result is used only when no installed bitmap exists.
    val bitmapIcon = installedEntry?.iconBitmap ?: remoteIcon
    // Packaged drawables exist only for these three ids; any other id yields null and relies on a
    // bitmap or the fallback tile.
    val builtInIcon = when (product.id) {
        "accounting" -> R.drawable.syvero_accounting_verified_icon
        "manor" -> R.drawable.syvero_manor_verified_icon
        "store" -> R.drawable.syvero_logo
        else -> null
    }
    if (bitmapIcon == null && builtInIcon == null) {
        // No bitmap available: draw a gradient tile with a vector icon picked by id, then by category
        val fallbackIcon = when (product.id) {
            "remote-commander" -> Icons.Rounded.Terminal
            "russia-syvero" -> Icons.Rounded.Explore
            "agent" -> Icons.Rounded.AutoAwesome
            "number" -> Icons.Rounded.Dialpad
            "lingvo" -> Icons.Rounded.Translate
            else -> when (product.category) {
                "media" -> Icons.Rounded.PlayCircle
                "ai" -> Icons.Rounded.AutoAwesome
                "shopping" -> Icons.Rounded.ShoppingBag
                "travel" -> Icons.Rounded.Map
                "learning" -> Icons.Rounded.School
                "business" -> Icons.Rounded.Analytics
                "social" -> Icons.Rounded.Forum
                "finance" -> Icons.Rounded.AccountBalance
                "security" -> Icons.Rounded.Shield
                "games" -> Icons.Rounded.SportsEsports
                else -> Icons.Rounded.Widgets
            }
        }
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(Brush.linearGradient(listOf(product.colorStart, product.colorEnd)))
                .border(1.dp, Color.White.copy(alpha = 0.18f), shape),
            contentAlignment = Alignment.Center,
        ) {
            // Padding of 24% on each side keeps the glyph to about half the tile; at 56.dp that is
            // 13.44.dp per edge, leaving roughly 29.dp of icon.
            Icon(
                fallbackIcon,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(size * 0.24f),
            )
        }
        // Returning here stops the framed tile below from also being composed.
        return
    }
    // Framed tile for real artwork: a light shadow and thin border, with white behind the image
    // except for the store's own logo, which sits on a dark background.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(elevation = 2.dp, shape = shape)
            .clip(shape)
            .background(if (product.id == "store") Color(0xFF0F172A) else Color.White)
            .border(0.6.dp, colors.border.copy(alpha = 0.75f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // When both a bitmap and a packaged drawable exist, the bitmap is shown; Crop fills the
        // whole shape and trims any image that is not square.
        if (bitmapIcon != null) {
            Image(
                bitmap = bitmapIcon,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (builtInIcon != null) {
            Image(
                painter = painterResource(builtInIcon),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
