package online.syvero.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on RowScope so it can only be called inside a Row, though the body uses nothing from
 * that scope.
 */
@Composable
private fun RowScope.cleanButtonLabel(lang: UiLang) {
    // Strings go in Persian, English, Russian order, as in every tr call in this file.
    Text(
        text = tr(lang, "پاک‌سازی", "Clean", "Очистить"),
        fontSize = 12.sp,
    )
}

@Composable
private fun trustAndSettingsContent(
    lang: UiLang,
    colors: SyveroColors,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            tr(
                lang,
                "حریم خصوصی و مجوز فونت",
                "Privacy & Typography",
                "Приватность и лицензии",
            ),
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // A 19.sp line height on 12.sp text adds about 7.sp of spacing between wrapped lines.
        Text(
            text = tr(
                lang,
                "برنامه‌های وزین بدون تبلیغات مزاحم و بدون مجوز QUERY_ALL_PACKAGES ساخته شده است. داده‌های بوکمارک و تنظیمات صرفاً روی دستگاه شما ذخیره می‌شوند.",
                "Syvero Apps contains zero ad trackers and no QUERY_ALL_PACKAGES permission. Saved apps and preferences remain private on your device.",
                "Приложения Вазин работают без рекламных трекеров и без разрешения QUERY_ALL_PACKAGES. Все настройки хранятся только на вашем устройстве.",
            ),
            color = colors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
        Text(
            text = SyveroFormat.ltr("Vazirmatn UI v33.003 · SIL OFL 1.1 · apps.example"),
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun FeedStatRow(label: String, value: String) {
    // Colors come from LocalSyveroColors, not a parameter, so each row follows the nearest provided
    // palette.
    val colors = LocalSyveroColors.current
    // SpaceBetween puts the label at the start edge and the value at the end; right-to-left layout
    // swaps the sides.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = colors.textSecondary, fontSize = 12.sp)
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Setters behind the delegated state properties of the tabs.
private fun setGamesHubValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * longValue and intValue keep the values primitive, with no boxing as in MutableState<Long>.
 */
private fun setTrustLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setTrustIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
