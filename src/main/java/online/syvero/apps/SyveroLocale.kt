/*
 * Turns the device locale or a stored language preference into a UiLang, and supplies Russian,
 * Arabic and Turkish display strings for category ids, product ids and the publisher name. Unknown
 * ids give null, and unknown publishers come back unchanged. rememberResolvedLang reads the
 * Compose configuration and sends SYSTEM on to resolveSystemLang, while fixed preferences map
 * directly. A resolved value can be supplied through LocalUiLang, and tr then picks the matching
 * string, with the non-Persian translations defaulting to the English text.
 */
package online.syvero.apps

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale

object SyveroLocale {
    /**
     * Only the first locale in the list is used, so a list of "de" then "ru" resolves to EN. A
     * null config or an empty list falls back to Locale.getDefault().
     */
    fun resolveSystemLang(config: Configuration? = null): UiLang {
        val locale = if (config != null && !config.locales.isEmpty()) config.locales.get(0) else Locale.getDefault()
        // Only the language subtag is compared, so any region is ignored. For example "kk" gives
        // RU, "az" gives TR, and any code not listed gives EN.
        val languageCode = locale.language.lowercase()
        return when (languageCode) {
            "fa", "prs" -> UiLang.FA
            "ru", "be", "uk", "kk" -> UiLang.RU
            "ar" -> UiLang.AR
            "tr", "az" -> UiLang.TR
            else -> UiLang.EN
        }
    }

    @Composable
    fun rememberResolvedLang(pref: AppLangPref): UiLang {
        // LocalConfiguration is read inside the composable, so a configuration change recomposes
        // callers and SYSTEM is resolved again. Nothing is cached with remember, so the mapping
        // runs on every call.
        val configuration = LocalConfiguration.current
        // This when is used as an expression, so it must cover every AppLangPref value, and a new
        // value needs its own branch here.
        return when (pref) {
            AppLangPref.SYSTEM -> resolveSystemLang(configuration)
            AppLangPref.FA -> UiLang.FA
            AppLangPref.EN -> UiLang.EN
            AppLangPref.RU -> UiLang.RU
            AppLangPref.AR -> UiLang.AR
            AppLangPref.TR -> UiLang.TR
        }
    }

    /**
     * Some ids share a label: "lifestyle" and "culture" give the same text, and "connection"
     * repeats the "social" text. A null result lets the caller choose its own fallback.
     */
    fun categoryLabelRu(id: String): String? = when (id) {
        "business" -> "Бизнес и учёт"
        "social" -> "Общение и мессенджеры"
        "travel" -> "Путешествия и карты"
        "finance" -> "Финансы и платежи"
        "learning" -> "Обучение и языки"
        "lifestyle", "culture" -> "Стиль жизни и здоровье"
        "games" -> "Игры и развлечения"
        "productivity" -> "Инструменты и утилиты"
        "shopping" -> "Покупки и сервисы"
        "all" -> "Все категории"
        "connection" -> "Общение и мессенджеры"
        "media" -> "Фото, аудио и видео"
        "security" -> "Безопасность и система"
        "ai" -> "ИИ и ассистенты"
        else -> null
    }

    /**
     * The keys and shared labels match the Russian table, so adding a category means updating all
     * three tables.
     */
    fun categoryLabelAr(id: String): String? = when (id) {
        "business" -> "الأعمال والمحاسبة"
        "social" -> "التواصل والرسائل"
        "travel" -> "السفر والخرائط"
        "finance" -> "البنوك والمالية"
        "learning" -> "التعليم واللغات"
        "lifestyle", "culture" -> "نمط الحياة والصحة"
        "games" -> "الألعاب والترفيه"
        "productivity" -> "الأدوات والإنتاجية"
        "shopping" -> "التسوق والخدمات"
        "all" -> "جميع الفئات"
        "connection" -> "التواصل والرسائل"
        "media" -> "الصوت والفيديو"
        "security" -> "الأمان والنظام"
        "ai" -> "الذكاء الاصطناعي"
        else -> null
    }

    /**
     * Same key set as the Russian and Arabic tables, with null for any other id.
     */
    fun categoryLabelTr(id: String): String? = when (id) {
        "business" -> "İş ve Muhasebe"
        "social" -> "Sosyal ve Mesajlaşma"
        "travel" -> "Seyahat ve Haritalar"
        "finance" -> "Bankacılık ve Finans"
        "learning" -> "Eğitim ve Diller"
        "lifestyle", "culture" -> "Yaşam ve Sağlık"
        "games" -> "Oyunlar ve Eğlence"
        "productivity" -> "Araçlar ve Verimlilik"
        "shopping" -> "Alışveriş ve Hizmetler"
        "all" -> "Tüm Kategoriler"
        "connection" -> "Sosyal ve Mesajlaşma"
        "media" -> "Fotoğraf ve Video"
        "security" -> "Güvenlik ve Sistem"
        "ai" -> "Yapay Zekâ"
        else -> null
    }

    /**
     * "goblins" is an alias of "syvero-goblins". Unknown ids give null.
     */
    fun productNameRu(id: String): String? = when (id) {
        "syvero-arena" -> "Арена Вазин"
        "messenger" -> "Мессенджер Вазин"
        "lingvo" -> "ВЛингво"
        "number" -> "Вазин Номер"
        "russia-syvero" -> "Россия Вазин 3D"
        "accounting" -> "Бухгалтерия Вазин"
        "syvero-empire" -> "Империя Вазин"
        "voip-office" -> "Офис и Телефония Вазин"
        "syvero-utopia" -> "Утопия Вазин"
        "zeroclick" -> "ZeroClick (ЗероКлик)"
        "syvero-goblins", "goblins" -> "Гоблины Золотого Рудника"
        "agent" -> "Вазин Агент"
        "manor" -> "Усадьба Вазин"
        "store" -> "Приложения Вазин"
        "number-lite" -> "Вазин Номер Лайт"
        "remote-commander" -> "Удалённый Командир"
        else -> null
    }

    /**
     * The keys mirror productNameRu, including the "goblins" alias. An id added to only one of the
     * two tables gives a name with a null summary, or the reverse.
     */
    fun productSummaryRu(id: String): String? = when (id) {
        "syvero-arena" -> "Тактические сражения, герои, лиги и соревновательные сезоны."
        "messenger" -> "Быстрый и защищённый веб-мессенджер экосистемы Вазин."
        "lingvo" -> "Интерактивное приложение для изучения иностранных языков."
        "number" -> "Приложение связи и виртуальных номеров экосистемы Вазин."
        "russia-syvero" -> "Трёхмерная сюжетная игра о путешествиях и жизни в России."
        "accounting" -> "Финансовый и бухгалтерский учёт для бизнеса."
        "syvero-empire" -> "Стратегия строительства империи в игровом центре Вазин."
        "voip-office" -> "Корпоративная облачная телефония и рабочий офис."
        "syvero-utopia" -> "Живой город с экономикой, производством и сменой дня и ночи."
        "zeroclick" -> "Единая платформа монет, бонусов и приглашений с защищённым входом Syvero ID."
        "syvero-goblins", "goblins" -> "3D-игра про золотой рудник, пушки, вагонетки и гоблинов!"
        "agent" -> "Интеллектуальный ИИ-помощник для повседневных задач и автоматизации."
        "manor" -> "Увлекательная сюжетная головоломка и реставрация усадьбы."
        "store" -> "Официальный магазин Android-приложений с проверкой подписи RSA-3072, автообновлением и докачкой."
        "number-lite" -> "Сверхлёгкая версия Вазин Номер для любых устройств Android."
        "remote-commander" -> "Безопасное удалённое управление рабочими процессами."
        else -> null
    }

    /**
     * The match ignores case, so "SYVERO ONLINE" is also replaced. Other publishers are returned
     * unchanged.
     */
    fun publisherRu(publisherEn: String): String = when {
        publisherEn.equals("Syvero Online", ignoreCase = true) -> "Вазин Онлайн"
        else -> publisherEn
    }

    /**
     * Like publisherRu, the match ignores case, and any other publisher is passed through as it
     * is.
     */
    fun publisherAr(publisherEn: String): String = when {
        publisherEn.equals("Syvero Online", ignoreCase = true) -> "وزين أونلاين"
        else -> publisherEn
    }

    fun publisherTr(publisherEn: String): String = when {
        // The text stays the same, but casing is normalized, for example "SYVERO ONLINE" becomes
        // "Syvero Online".
        publisherEn.equals("Syvero Online", ignoreCase = true) -> "Syvero Online"
        else -> publisherEn
    }
}

/**
 * Composables with no provider above them read FA. When a provided value changes, only the
 * composables that read it recompose.
 */
val LocalUiLang: ProvidableCompositionLocal<UiLang> = compositionLocalOf { UiLang.FA }

/**
 * ru, ar and trk default to en, so a call with only fa and en shows English for RU, AR and TR; for
 * example, tr(UiLang.TR, "سلام", "Hi") returns "Hi".
 */
fun tr(lang: UiLang, fa: String, en: String, ru: String = en, ar: String = en, trk: String = en): String =
    when (lang) {
        UiLang.FA -> fa
        UiLang.EN -> en
        UiLang.RU -> ru
        UiLang.AR -> ar
        UiLang.TR -> trk
    }
