package online.syvero.apps

import androidx.compose.ui.graphics.Color

/** A product feature slide with Persian and English titles, subtitles and accent colours. */
data class ProductFeatureSlide(
    val titleFa: String,
    val titleEn: String,
    val subtitleFa: String,
    val subtitleEn: String,
    val accentStart: Color,
    val accentEnd: Color
)
