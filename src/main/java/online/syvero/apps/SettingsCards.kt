package online.syvero.apps

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun FilterChipLabel(label: String, selected: Boolean) {
    Text(label, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
}

@Composable
fun SettingsChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalSyveroColors.current
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { FilterChipLabel(label = label, selected = selected) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surfaceSubtle,
            labelColor = colors.textPrimary,
            selectedContainerColor = colors.ctaBg,
            selectedLabelColor = colors.ctaFg,
        ),
    )
}

/**
 * Auto-update mode, last check and available updates from SyveroAutoUpdateManager.status, a
 * check-now button, and the way to grant install permission when it is missing.
 */
@Composable
fun AutoUpdateControlCard(context: Context, canInstallPackages: Boolean) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    val fa = lang.isFa
    val status by SyveroAutoUpdateManager.status.collectAsState()
    val scope = rememberCoroutineScope()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                tr(lang, "به‌روزرسانی خودکار", "Auto-update", "Автообновление", "التحديث التلقائي", "Otomatik güncelleme"),
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            val last = if (status.lastCheckedEpochMs <= 0L) {
                tr(lang, "هرگز", "never", "никогда", "أبداً", "hiç")
            } else {
                SyveroFormat.ltr(SyveroFormat.localizedDigits(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(status.lastCheckedEpochMs)), fa))
            }
            val count = SyveroFormat.formatInt(status.availableUpdateCount, fa)
            Text(
                tr(
                    lang,
                    "آخرین بررسی: $last · به‌روزرسانی موجود: $count",
                    "Last check: $last · updates available: $count",
                    "Последняя проверка: $last · доступно обновлений: $count",
                    "آخر فحص: $last · التحديثات المتاحة: $count",
                    "Son kontrol: $last · mevcut güncelleme: $count",
                ),
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AutoUpdateMode.entries.forEach { m ->
                    SettingsChip(m.label(lang), status.mode == m) { scope.launch { SyveroAutoUpdateManager.setMode(context, m) } }
                }
            }
            Button(
                onClick = { scope.launch { SyveroAutoUpdateManager.runDiscoveryAndMaybeAutoUpdate(context, forceRefresh = true) } },
                enabled = !status.checkingNow,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.ctaBg, contentColor = colors.ctaFg),
            ) {
                Text(
                    if (status.checkingNow) tr(lang, "در حال بررسی…", "Checking…", "Проверка…", "جارٍ الفحص…", "Kontrol ediliyor…")
                    else tr(lang, "بررسی اکنون", "Check now", "Проверить сейчас", "افحص الآن", "Şimdi kontrol et"),
                    fontWeight = FontWeight.Bold,
                )
            }
            if (!canInstallPackages) {
                Text(
                    tr(
                        lang,
                        "برای نصب به‌روزرسانی‌ها، نصب از این منبع را مجاز کنید.",
                        "Allow installs from this source to install updates.",
                        "Разрешите установку из этого источника, чтобы устанавливать обновления.",
                        "اسمح بالتثبيت من هذا المصدر لتثبيت التحديثات.",
                        "Güncellemeleri yüklemek için bu kaynaktan yüklemeye izin verin.",
                    ),
                    color = colors.warnFg,
                    fontSize = 12.sp,
                )
                OutlinedButton(onClick = { OwnerBetaPrograms.requestInstallPermission(context) }, shape = RoundedCornerShape(12.dp)) {
                    Text(tr(lang, "اجازهٔ نصب", "Allow installs", "Разрешить установку", "السماح بالتثبيت", "Yüklemeye izin ver"))
                }
            }
        }
    }
}
