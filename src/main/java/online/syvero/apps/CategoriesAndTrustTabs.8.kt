package online.syvero.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TrustIcon(
    vector: ImageVector,
    modifier: Modifier = Modifier.size(15.dp),
) {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(vector, contentDescription = null, modifier = modifier)
}

/**
 * Shows the signature-check result from snapshot and lets the user re-run the scan.
 */
@Composable
internal fun AntiPhishingCertScannerCard(
    snapshot: InstalledAppsSnapshot,
    vc: SyveroColors,
    lang: UiLang,
    onRescan: () -> Unit,
    ctx: Context,
    auditRuns: MutableIntState,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.Security, null,
                tint = when {
                    // With no conflicts, the icon is lime in the dark theme and a fixed dark green
                    // in the light theme.
                    snapshot.conflictCount == 0 -> if (vc.isDark) vc.lime else Color(0xFF285D19)
                    else -> vc.dangerFg
                }
            )
            Text(
                tr(
                    lang,
                    "اسکنر ضد فیشینگ گواهی برنامه‌ها",
                    "Anti-Phishing Certificate Scanner",
                    "Антифишинговый сканер сертификатов",
                ),
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold,
                color = vc.textPrimary
            )
        }
        // Every colour and message choice in this card depends only on whether conflictCount
        // equals 0. Any other value, including a negative one, shows the warning state.
        val boxBg = if (snapshot.conflictCount == 0) vc.trustBg else vc.dangerBg
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = boxBg) {
            val msg = if (snapshot.conflictCount == 0) {
                // Only the Persian text runs the numbers through SyveroFormat.formatInt; the
                // English and Russian texts insert the raw Ints. The Russian text reads as
                // "verified of scanned".
                tr(
                    lang,
                    "✓ ${SyveroFormat.formatInt(snapshot.verifiedInstalledCount, true)} برنامهٔ نصب‌شده با امضای رسمی مطابقت کامل دارند (${SyveroFormat.formatInt(snapshot.scannedCount, true)} شناسه بررسی شد · ۰ تعارض).",
                    "✓ ${snapshot.verifiedInstalledCount} installed app(s) match pinned publisher certificates (${snapshot.scannedCount} checked · 0 conflicts).",
                    "✓ Проверено приложений: ${snapshot.verifiedInstalledCount} из ${snapshot.scannedCount} · конфликтов подписи: 0.",
                )
            } else {
                tr(
                    lang,
                    "⚠ هشدار: ${SyveroFormat.formatInt(snapshot.conflictCount, true)} برنامه دارای امضای مغایر با ناشر رسمی شناسایی شد!",
                    "⚠ Warning: ${snapshot.conflictCount} installed package(s) failed publisher signature verification!",
                    "⚠ Внимание: обнаружено несовпадение подписи (${snapshot.conflictCount})!",
                )
            }
            Text(
                msg,
                modifier = Modifier.padding(12.dp),
                fontSize = 12.sp,
                lineHeight = 19.sp,
                color = if (snapshot.conflictCount == 0) vc.trustFg else vc.dangerFg,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The lambda is rebuilt only when onRescan, ctx or lang change, so otherwise the button
        // keeps the same onClick across recompositions. auditRuns is read when the button is
        // tapped, not when the lambda is built.
        val onReAudit = remember(onRescan, ctx, lang) {
            {
                onRescan()
                // This runs after onRescan returns, and each tap adds exactly one.
                auditRuns.intValue = auditRuns.intValue + 1
                Toast.makeText(
                    ctx,
                    tr(
                        lang,
                        "گواهی امضای برنامه‌های نصب‌شده بازبینی شد",
                        "Re-verified installed app certificates",
                        "Сертификаты проверены повторно",
                    ),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        OutlinedButton(
            onClick = onReAudit,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            // Overrides TrustIcon's default 15.dp size.
            TrustIcon(Icons.Rounded.VerifiedUser, Modifier.size(17.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                tr(lang, "اجرای دوبارهٔ اسکن اصالت", "Run Certificate Audit Again", "Повторить проверку подлинности"),
                fontWeight = FontWeight.Bold
            )
        }
    }
}
