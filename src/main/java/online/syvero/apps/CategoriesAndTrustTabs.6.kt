package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Trust and Settings tab: title, auto-update card, language and theme settings,
// trust center, official release, app cache and privacy cards.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TrustAndSettingsTab(
    context: Context,
    langPref: AppLangPref,
    themeMode: ThemeMode,
    snapshot: OfficialReleaseSnapshot?,
    onRescanAudit: () -> Unit,
    onChangeTheme: (ThemeMode) -> Unit,
    onChangeLangPref: (AppLangPref) -> Unit,
) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    // Kept as a flag because ReleaseTrustAuditCard takes a boolean rather than the full language.
    val fa = lang.isFa()
    val installedSnapshot = LocalInstalledSnapshot.current
    val scope = rememberCoroutineScope()
    // Starts at zero, so the card shows a zero size until the first measurement finishes.
    var cacheBytes by remember { mutableLongStateOf(0L) }
    // Only a counter used as the key of the effect below. Each increment restarts the measurement,
    // and its value carries no other meaning.
    var cacheRefresh by remember { mutableIntStateOf(0) }
    // Re-measures the cache size whenever a refresh is requested.
    LaunchedEffect(cacheRefresh) {
        // Measuring walks files, so it runs on the IO dispatcher. The state write happens back in
        // the effect's own context. If the key changes mid-measure, the effect is cancelled and
        // the newer run supplies the value.
        val bytes = withContext(Dispatchers.IO) { measureCacheBytes(context) }
        cacheBytes = bytes
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // tr takes the Persian, English and Russian strings in that order. Every call here keeps
        // that order.
        Text(
            tr(lang, "سپر اعتماد و تنظیمات", "Trust Shield & Settings", "Защита и настройки"),
            color = colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        AutoUpdateControlCard(
            context = context,
            canInstallPackages = installedSnapshot.canInstallPackages,
        )
        // Language and theme, each as a full multi-line list.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr(lang, "زبان", "Language", "Язык"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(lang, "زبان برنامه", "App language", "Язык приложения"),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // FlowRow wraps the chips onto further lines when they don't fit. It is the reason
                // for the ExperimentalLayoutApi opt-in on this function.
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per enum entry, in declaration order. A new AppLangPref entry gets
                    // a chip with no change here. The selected chip is the one equal to langPref.
                    AppLangPref.entries.forEach { option ->
                        SettingsChip(option.label(lang), langPref == option) { onChangeLangPref(option) }
                    }
                }
                Text(
                    tr(lang, "ظاهر", "Appearance", "Тема"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(lang, "حالت تم / ظاهر برنامه", "Theme / appearance", "Тема / вид приложения"),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // As with languages, one chip per ThemeMode entry, and the chip equal to
                    // themeMode is selected.
                    ThemeMode.entries.forEach { m ->
                        SettingsChip(m.label(lang), themeMode == m) { onChangeTheme(m) }
                    }
                }
            }
        }
        // Trust Center for the installed apps; a rescan also re-measures the cache.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // No content description, since the title text next to it carries the meaning.
                    Icon(Icons.Default.Security, contentDescription = null, tint = colors.mint, modifier = Modifier.size(19.dp))
                    // The weight makes the text column take the width left after the fixed-size
                    // icon.
                    Column(Modifier.weight(1f)) {
                        Text(tr(lang, "مرکز اعتماد", "Trust Center", "Центр доверия"), color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                        Text(tr(lang, "ممیزی اعتماد انتشار بدون ارسال اطلاعات به سرور", "Release trust audit without server upload", "Аудит доверия релизов без отправки на сервер"), color = colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The scan callback bumps the counter before calling onRescanAudit, so each rescan
                // also re-measures the cache.
                InstalledAppsAuditCard(
                    context = context,
                    installedSnapshot = installedSnapshot,
                    onScan = {
                        cacheRefresh += 1
                        onRescanAudit()
                    },
                )
            }
        }
        // Official release details.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    tr(lang, "انتشار رسمی", "Official release", "Официальный релиз"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ReleaseTrustAuditCard(
                    snapshot = snapshot,
                    fa = fa,
                )
            }
        }
        // Cache usage with a clear button.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted column pushes the Clear button to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        tr(lang, "حافظهٔ برنامه", "App cache", "Кеш приложения"),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Recomposes with the new size whenever cacheBytes changes, after a measure, a
                    // rescan or a clear.
                    Text(
                        tr(
                            lang,
                            "${cacheBytes.fmtBytes()} در لوگوها، تصاویر و فایل‌های موقت",
                            "${cacheBytes.fmtBytes()} in logos, images and temp files",
                            "${cacheBytes.fmtBytes()} в логотипах, изображениях и временных файлах",
                        ),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // This uses the remembered scope rather than an effect because it is a one-off
                // user action. The scope's jobs are cancelled when this tab leaves composition.
                // Repeated taps start separate jobs, and whichever finishes last sets the shown
                // size.
                TextButton(onClick = {
                    scope.launch(Dispatchers.IO) {
                        // Clearing must finish before measuring, otherwise the shown size would
                        // still count the removed files.
                        clearCacheDir(context)
                        val bytes = measureCacheBytes(context)
                        // The state write is switched to Main because this block runs entirely on
                        // IO.
                        withContext(Dispatchers.Main) { cacheBytes = bytes }
                    }
                }) {
                    Text(
                        tr(lang, "پاک‌سازی", "Clear", "Очистить"),
                        color = colors.mint,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Privacy note.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr(lang, "حریم خصوصی", "Privacy", "Конфиденциальность"),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(
                        lang,
                        "ممیزی‌ها روی همین دستگاه انجام می‌شوند و اطلاعاتی به سرور ارسال نمی‌شود",
                        "Audits run on this device and nothing is sent to a server",
                        "Аудит выполняется на устройстве, данные не отправляются на сервер",
                    ),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
