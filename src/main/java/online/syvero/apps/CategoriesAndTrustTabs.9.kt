package online.syvero.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Signed feed telemetry column and staging cache row of the trust and settings tab.
// Used here, declared elsewhere:
//   @Composable private fun FeedStatRow(label: String, value: String)
//   suspend fun clearStagingCache(context: Context, lang: UiLang, state: MutableLongState)
@Composable
private fun SignedFeedTelemetryColumn(
    lang: UiLang,
    colors: SyveroColors,
    snapshot: OfficialReleaseSnapshot?,
    iran: Boolean,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            tr(lang, "تله‌متری فید امضاشدهٔ RSA-3072", "RSA-3072 Signed Feed Telemetry", "Телеметрия подписанной ленты RSA-3072"),
            color = colors.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Bold,
        )
        // A null snapshot means the feed has not been read yet, so only the placeholder text is
        // shown.
        if (snapshot != null) {
            FeedStatRow(
                tr(lang, "شمارهٔ توالی ضدبازپخش", "Sequence", "Номер последовательности"),
                SyveroFormat.formatLong(snapshot.sequence, iran),
            )
            FeedStatRow(
                tr(lang, "برنامه‌های امضاشده در فید", "Signed Releases", "Подписанных релизов"),
                SyveroFormat.formatInt(snapshot.entries.size, iran),
            )
            FeedStatRow(
                tr(lang, "انقضای اعتبار فید", "Expires UTC", "Срок действия UTC"),
                SyveroFormat.ltr(snapshot.expiresAt),
            )
            // This value is fixed text and is not taken from the snapshot.
            FeedStatRow(
                tr(lang, "ظرفیت معماری کاتالوگ", "Catalog Engine Capacity", "Ёмкость каталога"),
                tr(lang, "پشتیبانی پویا تا ۱۰٬۰۰۰+ اپ", "Dynamic 10,000+ apps", "До 10 000+ приложений"),
            )
        } else {
            Text(
                tr(lang, "فید رسمی هنوز خوانده نشده است.", "Signed feed not yet fetched.", "Лента ещё не загружена."),
                color = colors.textSecondary, fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun DownloadStagingRow(
    scope: CoroutineScope,
    context: Context,
    lang: UiLang,
    colors: SyveroColors,
    state: MutableLongState,
) {
    Row(
        Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the button leaves free, which keeps the
        // button at the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                tr(lang, "حافظهٔ موقت دانلودها", "Download Staging Cache", "Кэш загрузок"),
                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                tr(
                    lang,
                    "فایل‌های ناتمام/موقت: " + SyveroFormat.formatBytes(state.longValue, true),
                    "Partial/staged files: " + SyveroFormat.formatBytes(state.longValue, false),
                    "Временные файлы: " + SyveroFormat.formatBytes(state.longValue, false),
                ),
                color = colors.textSecondary, fontSize = 12.sp,
            )
        }
        // The handler is rebuilt only when scope, context or lang changes, so recompositions
        // caused by a new byte count reuse the same lambda. Each click launches clearStagingCache
        // in scope instead of running it during composition.
        val onClick: () -> Unit = remember(scope, context, lang) { { scope.launch { clearStagingCache(context, lang, state) } } }
        // Reading state.longValue here and in the text above recomposes the row whenever the
        // staged size changes. A size of 0 disables the button.
        OutlinedButton(onClick = onClick, enabled = state.longValue > 0L, shape = RoundedCornerShape(12.dp)) {
            Text(tr(lang, "پاک کردن", "Clear", "Очистить"))
        }
    }
}
