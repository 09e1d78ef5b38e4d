package online.syvero.apps

import androidx.compose.ui.graphics.Color

/** **EN:** Store category with Persian and English titles and an accent color. **FA:** دسته‌بندی فروشگاه با عنوان فارسی و انگلیسی و رنگ شاخص. */
data class StoreCategoryMeta(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val accent: Color
)
