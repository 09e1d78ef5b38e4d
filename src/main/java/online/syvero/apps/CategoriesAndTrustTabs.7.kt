package online.syvero.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Language and theme section of the trust and settings tab: a row of language chips
// and a row of theme chips.
@Composable
internal fun languageAndThemeContent(
  lang: UiLang,
  colors: SyveroColors,
  langPref: AppLangPref,
  onLangPref: (AppLangPref) -> Unit,
  themeMode: ThemeMode,
  onThemeMode: (ThemeMode) -> Unit,
) {
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      tr(
        lang,
        fa = "زبان برنامه و پوسته",
        en = "Language & Theme",
        ru = "Язык и тема оформления",
      ),
      color = colors.textPrimary,
      fontSize = 15.5.sp,
      fontWeight = FontWeight.Bold,
    )
    Text(
      tr(
        lang,
        fa = "در حالت «سیستم»، نام و زبان برنامه خودکار با زبان گوشی (فارسی / انگلیسی / روسی / عربی / ترکی) تطبیق می‌یابد.",
        en = "In 'System' mode, language automatically follows your device OS locale (FA / EN / RU / AR / TR).",
        tr = "«Sistem» modunda dil otomatik olarak telefonunuzun dilini izler (TR / EN / FA / RU / AR).",
        ar = "في وضع «النظام»، تتبع لغة التطبيق لغة جهازك تلقائياً (AR / FA / EN / RU / TR).",
        ru = "В режиме «Система» язык автоматически подстраивается под язык телефона (RU / EN / FA / AR / TR).",
      ),
      color = colors.textSecondary,
      fontSize = 11.5.sp,
      lineHeight = 17.sp,
    )
    // Only the System label follows the current UI language. The other labels are fixed native
    // names, so each language can be recognised whatever language is showing.
    val langs = listOf(
      AppLangPref.SYSTEM to tr(lang, fa = "سیستم", en = "System", tr = "Sistem", ar = "النظام", ru = "Система"),
      AppLangPref.FA to "فارسی",
      AppLangPref.EN to "English",
      AppLangPref.RU to "Русский",
      AppLangPref.AR to "العربية",
      AppLangPref.TR to "Türkçe",
    )
    // Six chips may not fit the screen width, so this row scrolls sideways instead of squeezing
    // them.
    LazyRow(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Keys come from each preference's key, so they must stay distinct across the list; a lazy
      // list rejects duplicate keys.
      items(langs, key = { it.first.key }) { (pref, label) ->
        FilterChip(
          selected = langPref == pref,
          onClick = { onLangPref(pref) },
          label = { Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) },
          colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = colors.ctaBg,
            selectedLabelColor = colors.ctaFg,
          ),
        )
      }
    }
    HorizontalDivider(color = colors.border)
    val modes = listOf(
      Triple(ThemeMode.SYSTEM, tr(lang, fa = "سیستم", en = "System", ru = "Система"), Icons.Rounded.BrightnessAuto),
      Triple(ThemeMode.LIGHT, tr(lang, fa = "روشن", en = "Light", ru = "Светлая"), Icons.Rounded.LightMode),
      Triple(ThemeMode.DARK, tr(lang, fa = "تیره", en = "Dark", ru = "Тёмная"), Icons.Rounded.DarkMode),
    )
    // The three theme chips fit without scrolling, so a plain Row is used and each chip gets an
    // equal share through weight(1f).
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // maxLines = 1 keeps a long translated label from wrapping inside its narrow weighted chip
      // and making the chips uneven in height.
      modes.forEach { (mode, label, icon) ->
        FilterChip(
          selected = themeMode == mode,
          onClick = { onThemeMode(mode) },
          label = {
            Text(
              label,
              fontSize = 11.5.sp,
              fontWeight = FontWeight.SemiBold,
              maxLines = 1,
            )
          },
          leadingIcon = { filterChipIcon(icon) },
          colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = colors.ctaBg,
            selectedLabelColor = colors.ctaFg,
            selectedLeadingIconColor = colors.ctaFg,
          ),
          modifier = Modifier.weight(1f),
        )
      }
    }
  }
}

@Composable
internal fun filterChipIcon(vector: ImageVector) {
  // The description is null because the chip's label text already names the mode, so the icon adds
  // nothing for screen readers.
  Icon(vector, contentDescription = null, modifier = Modifier.size(15.dp))
}
