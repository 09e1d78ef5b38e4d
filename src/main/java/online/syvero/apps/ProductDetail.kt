package online.syvero.apps

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Product detail: header with the close button, names, publisher, primary action and save,
 * summary, release facts, screenshots, feature slides, permissions, website and the owner beta
 * actions.
 */
@Composable
internal fun ProductDetailScreen(
    context: Context,
    product: StoreProduct,
    release: OfficialReleaseEntry?,
    transferState: AppTransferState,
    saved: Boolean,
    refreshKey: Int,
    onPrimaryAction: () -> Unit,
    onToggleSave: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    val fa = lang.isFa
    val section: @Composable (String) -> Unit = { Text(it, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(
            Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(product.colorStart, product.colorEnd))).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.semantics { contentDescription = tr(lang, "بستن", "Close", "Закрыть", "إغلاق", "Kapat") },
                content = ProductDetailComposables.closeIcon,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SyveroProductIcon(context, product, 72.dp, refreshKey)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(product.displayName(lang), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(product.secondaryName(lang), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                    product.tagline(lang)?.let { Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(product.publisherName(lang), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        if (product.publisherVerified) {
                            Icon(Icons.Rounded.Verified, tr(lang, "ناشر تأییدشده", "Verified publisher", "Проверенный издатель", "ناشر موثّق", "Doğrulanmış yayıncı"), Modifier.size(14.dp), tint = Color.White)
                        }
                    }
                }
            }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CardPrimaryButton(primaryActionLabel(product, release, transferState), onPrimaryAction, Modifier.weight(1f))
                IconButton(onClick = onToggleSave) {
                    Icon(
                        if (saved) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                        contentDescription = if (saved) tr(lang, "ذخیره شده", "Saved", "Сохранено", "محفوظ", "Kaydedildi")
                        else tr(lang, "ذخیره", "Save", "Сохранить", "حفظ", "Kaydet"),
                        tint = if (saved) colors.ctaBg else colors.textSecondary,
                    )
                }
            }
            Text(product.summary(lang), color = colors.textPrimary, fontSize = 13.sp, lineHeight = 20.sp)
            val version = release?.versionName ?: product.catalogVersionName
            val size = release?.sizeBytes ?: product.catalogSizeBytes
            if (version != null || size != null || !release?.releaseNotesFa.isNullOrBlank()) {
                section(tr(lang, "اطلاعات نسخه", "Release", "Версия", "الإصدار", "Sürüm"))
                version?.let { Text(tr(lang, "نسخه", "Version", "Версия", "الإصدار", "Sürüm") + ": " + SyveroFormat.ltr(it), color = colors.textSecondary, fontSize = 12.sp) }
                size?.let { Text(tr(lang, "حجم", "Size", "Размер", "الحجم", "Boyut") + ": " + SyveroFormat.formatBytes(it, fa), color = colors.textSecondary, fontSize = 12.sp) }
                release?.releaseNotesFa?.takeIf { it.isNotBlank() }?.let { Text(it, color = colors.textSecondary, fontSize = 12.sp) }
            }
            if (product.screenshotUrls.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(product.screenshotUrls) { url ->
                        val shot = rememberRemoteStoreImage(context, url, 720)
                        Box(Modifier.width(150.dp).height(260.dp).clip(RoundedCornerShape(14.dp)).background(colors.surfaceSubtle)) {
                            shot?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        }
                    }
                }
            }
            SyveroCatalogDefaults.featureSlidesFor(product).forEach { slide ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Brush.linearGradient(listOf(slide.accentStart, slide.accentEnd))).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(if (fa) slide.titleFa else slide.titleEn, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(if (fa) slide.subtitleFa else slide.subtitleEn, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                }
            }
            section(tr(lang, "دسترسی‌ها", "Permissions", "Разрешения", "الأذونات", "İzinler"))
            Surface(shape = RoundedCornerShape(14.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SyveroCatalogDefaults.declaredPermissionsFor(product, fa).forEach {
                        Text("• $it", color = colors.textSecondary, fontSize = 12.sp)
                    }
                }
            }
            product.websiteUrl?.let { url ->
                TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) {
                    Text(tr(lang, "وب‌سایت", "Website", "Сайт", "الموقع", "Web sitesi"), color = colors.trustFg, fontWeight = FontWeight.Bold)
                }
            }
            OwnerBetaProductActions(product.id, fa)
        }
    }
}
