package online.syvero.apps

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalUiLang: ProvidableCompositionLocal<UiLang> = compositionLocalOf { UiLang.FA }

/**
 * ru, ar and trk fall back to en when omitted, so only fa and en are required.
 */
fun tr(lang: UiLang, fa: String, en: String, ru: String = en, ar: String = en, trk: String = en): String =
    when (lang) {
        UiLang.FA -> fa
        UiLang.EN -> en
        UiLang.RU -> ru
        UiLang.AR -> ar
        UiLang.TR -> trk
    }
