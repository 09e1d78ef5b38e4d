/*
 * Holds the store's built-in catalog data and the helpers that the UI uses to display it. There is
 * a fixed category table, a built-in product list, and an eight-pair color palette. fromDirectory
 * turns a fetched SyveroDirectory into StoreProduct values. It merges each entry with the built-in
 * product that has the same id, and the built-in values fill in colors, package name, signer
 * digest, featured flag and tags. categoryLabel resolves a category id to display text through a
 * chain of lookups. featureSlidesFor and declaredPermissionsFor pick per-product presentation
 * text. All state is immutable vals inside an object, so the functions can be called in any order.
 */
package online.syvero.apps

import androidx.compose.ui.graphics.Color

/**
 * A singleton with no mutable state, so every caller sees the same lists and a call never changes
 * the result of a later call.
 */
object SyveroCatalogDefaults {
    /**
     * There are twelve categories, each with an id, a Persian title, an English title and a color.
     * categoryLabel searches this list by id. The id "connection" is not in this list, and
     * categoryLabel handles it separately.
     */
    val allCategories = listOf(
        StoreCategoryMeta("productivity", "ابزار و کاربردی", "Tools & Utilities", Color(0xFF2C5E8A)),
        StoreCategoryMeta("finance", "بانک، مالی و پرداخت", "Banking & Finance", Color(0xFF1F6E4A)),
        StoreCategoryMeta("social", "پیام‌رسان و اجتماعی", "Social & Messaging", Color(0xFF3E5BC7)),
        StoreCategoryMeta("ai", "هوش مصنوعی و دستیار", "AI & Assistants", Color(0xFF6B43B5)),
        StoreCategoryMeta("games", "بازی و سرگرمی", "Games & Entertainment", Color(0xFF9C3D54)),
        StoreCategoryMeta("learning", "آموزش و زبان", "Education & Language", Color(0xFF2D7554)),
        StoreCategoryMeta("business", "کسب‌وکار و حسابداری", "Business & Accounting", Color(0xFF285873)),
        StoreCategoryMeta("media", "صوت، تصویر و ویدیو", "Photo, Audio & Video", Color(0xFFA64D32)),
        StoreCategoryMeta("shopping", "خرید و خدمات روزمره", "Shopping & Services", Color(0xFF8C5A2B)),
        StoreCategoryMeta("travel", "سفر، نقشه و مسیریابی", "Travel & Navigation", Color(0xFF2B6E75)),
        StoreCategoryMeta("security", "امنیت و مدیریت سیستم", "Security & System", Color(0xFF3A4E66)),
        StoreCategoryMeta("lifestyle", "سبک زندگی و سلامت", "Lifestyle & Health", Color(0xFF7D487A)),
    )

    /**
     * These ten built-in products serve as a full offline catalog. They are also the per-id source
     * of defaults in fromDirectory, so their ids must stay unique for find to pick the intended
     * entry. The "number" product uses category "connection", which exists only as a special case
     * in categoryLabel. Only "store", "manor" and "accounting" carry an expectedSignerSha256 here.
     */
    val fallbackProducts = listOf(
        StoreProduct(
            id = "store", nameEn = "Syvero Apps", nameFa = "برنامه‌های وزین", category = "productivity",
            descriptionFa = "فروشگاه نسل جدید اپ‌های اندروید با فید امضاشدهٔ RSA-3072، سپر ضد فیشینگ، دانلود ضدقطع و نصاب مدرن.",
            descriptionEn = "Next-gen Android app store with RSA-3072 signed feeds, anti-phishing shield, resumable downloads & Session installer.",
            colorStart = Color(0xFF1F3B2C), colorEnd = Color(0xFF4D7A58), symbol = "V", platform = "Android",
            kind = "application", atlasStatus = "published_beta", packageName = "online.syvero.apps",
            expectedSignerSha256 = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e",
            featured = true, editorsChoice = true, tags = listOf("فروشگاه", "رسمی", "ضد فیشینگ")
        ),
        StoreProduct(
            id = "syvero-goblins", nameEn = "Syvero Goblins Remastered 3D", nameFa = "گوبلین‌های معدن طلا Remastered 3D", category = "games",
            descriptionFa = "بازی سه‌بعدی معدن طلا با درهٔ طبیعی، ریل واگن، توپ شلیک بشکه، گوبلین‌های سه‌بعدی و خودکارسازی معدن!",
            descriptionEn = "3D gold-mining game with cavern terrain, minecarts, barrel cannons & autonomous goblin managers.",
            colorStart = Color(0xFF7A5214), colorEnd = Color(0xFFC9922C), symbol = "VG", platform = "Android",
            websiteUrl = "https://games.store.example/goblins/", kind = "game", atlasStatus = "published_beta",
            packageName = "online.syvero.games.goblins",
            iconUrl = "https://apps.primary.example/assets/icons/syvero-goblins.png",
            featured = true, editorsChoice = true, tags = listOf("سه‌بعدی", "معدن طلا", "گوبلین")
        ),
        StoreProduct(
            id = "zeroclick", nameEn = "ZeroClick", nameFa = "زیروکلیک", category = "finance",
            descriptionFa = "سامانهٔ یکپارچهٔ کیف سکه، پاداش و معرفی دوستان با ورود امن Syvero ID.",
            descriptionEn = "Unified coin wallet, rewards & referral suite with Syvero ID sign-in.",
            colorStart = Color(0xFF1F4E5F), colorEnd = Color(0xFF398AA1), symbol = "ZC", platform = "Android",
            websiteUrl = "https://zeroclick.store.example", kind = "application", atlasStatus = "published_beta",
            packageName = "online.zeroclick.suite",
            iconUrl = "https://apps.primary.example/assets/icons/zeroclick.png",
            featured = true, editorsChoice = true, tags = listOf("کیف سکه", "دعوت دوستان", "پاداش")
        ),
        StoreProduct(
            id = "manor", nameEn = "Syvero Manor", nameFa = "عمارت وزین", category = "games",
            descriptionFa = "بازی داستانی و معمایی عمارت وزین با گرافیک بومی و فصل‌های تعاملی برای اندروید.",
            descriptionEn = "Interactive story & mystery puzzle game set in Syvero Manor for Android.",
            colorStart = Color(0xFF7B4348), colorEnd = Color(0xFFC27D6A), symbol = "VM", platform = "Android",
            kind = "game", atlasStatus = "candidate", packageName = "online.syvero.manor",
            expectedSignerSha256 = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e",
            featured = true, editorsChoice = true, tags = listOf("داستانی", "معمایی", "فارسی")
        ),
        StoreProduct(
            id = "accounting", nameEn = "Syvero Accounting", nameFa = "حسابداری وزین", category = "business",
            descriptionFa = "مدیریت صورت‌حساب‌ها، اسناد مالی و گزارش‌های لحظه‌ای کسب‌وکار در اندروید.",
            descriptionEn = "Business bookkeeping, invoicing, and real-time financial reports on Android.",
            colorStart = Color(0xFF284E68), colorEnd = Color(0xFF5387A6), symbol = "AC", platform = "Android",
            kind = "application", atlasStatus = "candidate", packageName = "online.syvero.accounting",
            expectedSignerSha256 = "527a05705332adcb7ef64703a3ec553a947903d80649ddc215c4a0f0f18e8e9e",
            editorsChoice = true, tags = listOf("مالی", "فاکتور", "کسب‌وکار")
        ),
        StoreProduct(
            id = "lingvo", nameEn = "VLingvo", nameFa = "وی‌لینگو", category = "learning",
            descriptionFa = "مسیر هوشمند و تعاملی یادگیری زبان با درس‌های گام‌به‌گام و تمرین روزانه.",
            descriptionEn = "Interactive language-learning paths with daily practice lessons.",
            colorStart = Color(0xFF2E6248), colorEnd = Color(0xFF69A87D), symbol = "Aa", platform = "Android",
            kind = "application", atlasStatus = "candidate", packageName = "online.syvero.vlingvo",
            editorsChoice = true, tags = listOf("زبان", "آموزش", "تعاملی")
        ),
        StoreProduct(
            id = "agent", nameEn = "Syvero Agent", nameFa = "وزین ایجنت", category = "ai",
            descriptionFa = "دستیار هوشمند هوش مصنوعی برای گفت‌وگو، خودکارسازی کارها و تحلیل اسناد.",
            descriptionEn = "AI assistant for conversation, task workflows, and document analysis.",
            colorStart = Color(0xFF4F388C), colorEnd = Color(0xFF7F62CC), symbol = "AI", platform = "Android",
            kind = "application", atlasStatus = "development", tags = listOf("هوش مصنوعی", "دستیار", "چت")
        ),
        StoreProduct(
            id = "number", nameEn = "Syvero Number", nameFa = "وزین نامبر", category = "connection",
            descriptionFa = "مدیریت شماره‌های مجازی و خدمات ارتباطی یکپارچه در اکوسیستم وزین.",
            descriptionEn = "Virtual number and communication management across Syvero services.",
            colorStart = Color(0xFF394D94), colorEnd = Color(0xFF6B82D6), symbol = "#", platform = "Android",
            kind = "application", atlasStatus = "development", tags = listOf("ارتباطات", "شماره مجازی")
        ),
        StoreProduct(
            id = "russia-syvero", nameEn = "Russia Syvero", nameFa = "راشا وزین", category = "games",
            descriptionFa = "بازی ماجراجویی سه‌بعدی با داستان سفر، چالش‌های شهری و زندگی در روسیه.",
            descriptionEn = "3D narrative adventure game exploring life and journeys in Russia.",
            colorStart = Color(0xFF344C6E), colorEnd = Color(0xFF678EC2), symbol = "RV", platform = "Android",
            kind = "game", atlasStatus = "candidate", featured = true, tags = listOf("ماجراجویی", "سه‌بعدی", "داستانی")
        ),
        StoreProduct(
            id = "remote-commander", nameEn = "Syvero Remote Commander", nameFa = "ریموت کامندر وزین", category = "security",
            descriptionFa = "همراه امن مدیریتی برای پایش و کنترل سرورها و دستگاه‌های جفت‌شدهٔ مجاز.",
            descriptionEn = "Secure companion for monitoring and controlling paired authorized hosts.",
            colorStart = Color(0xFF2B595C), colorEnd = Color(0xFF58989C), symbol = "RC", platform = "Android",
            kind = "application", atlasStatus = "development", tags = listOf("سرور", "امنیت", "مدیریت")
        ),
    )

    /**
     * Eight start/end gradient pairs are used only for directory entries that have no matching
     * built-in product. The pair is chosen by index modulo 8, so the entry at index 9 gets the
     * second pair (9 % 8 = 1).
     */
    private val palette = listOf(
        Color(0xFF1F3B2C) to Color(0xFF4D7A58),
        Color(0xFF514088) to Color(0xFF8A72CE),
        Color(0xFF2E6248) to Color(0xFF69A87D),
        Color(0xFF2C4870) to Color(0xFF5D87BD),
        Color(0xFF284E68) to Color(0xFF5387A6),
        Color(0xFF344C6E) to Color(0xFF678EC2),
        Color(0xFF7B4348) to Color(0xFFC27D6A),
        Color(0xFF2B595C) to Color(0xFF58989C)
    )

    /**
     * Returns one product per directory entry, in the same order. Entry values win for most
     * fields, and the built-in product with the same id fills the gaps listed at the constructor
     * call. An empty directory yields an empty list.
     */
    fun fromDirectory(directory: SyveroDirectory): List<StoreProduct> {
        return directory.entries.mapIndexed { i, entry ->
            val fallback = fallbackProducts.find { it.id == entry.id }
            // When a built-in product exists, its colors always replace anything position-based.
            // Otherwise the color depends on the entry's position in the directory, not its id, so
            // reordering the directory changes the colors of unknown products.
            val (cStart, cEnd) = fallback?.let { it.colorStart to it.colorEnd } ?: palette[i % palette.size]
            // nameFa is swapped only when the id is "store" and the entry carries that exact
            // Persian name. With schemaVersion 2 the built-in category overrides entry.group
            // whenever a built-in product exists; every other schema version always uses
            // entry.group. packageName and expectedSignerSha256 take the entry value and fall back
            // to the built-in one only when the entry has null. featured is true if either source
            // says so, but editorsChoice comes from the entry alone. Empty entry tags are replaced
            // by the built-in tags, or by an empty list.
            StoreProduct(
                id = entry.id,
                nameEn = entry.name,
                nameFa = if (entry.id == "store" && entry.nameFa == "وزین اپس") "برنامه‌های وزین" else entry.nameFa,
                category = if (directory.schemaVersion == 2) fallback?.category ?: entry.group else entry.group,
                descriptionFa = entry.descriptionFa,
                descriptionEn = entry.descriptionEn,
                colorStart = cStart,
                colorEnd = cEnd,
                symbol = entry.symbol,
                platform = "Android",
                websiteUrl = entry.officialUrl,
                kind = entry.kind,
                atlasStatus = entry.atlasStatus,
                packageName = entry.packageName ?: fallback?.packageName,
                expectedSignerSha256 = entry.expectedSignerSha256 ?: fallback?.expectedSignerSha256,
                publisherFa = entry.publisherFa,
                publisherEn = entry.publisherEn,
                publisherVerified = entry.publisherVerified,
                firstParty = entry.firstParty,
                iconUrl = entry.iconUrl,
                screenshotUrls = entry.screenshotUrls,
                catalogVersionName = entry.versionName,
                catalogSizeBytes = entry.sizeBytes,
                minSdk = entry.minSdk,
                updatedAt = entry.updatedAt,
                featured = entry.featured || (fallback?.featured == true),
                editorsChoice = entry.editorsChoice,
                tags = entry.tags.ifEmpty { fallback?.tags ?: emptyList() },
                permissionsFa = entry.permissionsFa
            )
        }
    }

    /**
     * The Boolean overload can only produce FA or EN. RU, AR and TR labels are reachable only
     * through the UiLang overload.
     */
    fun categoryLabel(id: String, groups: Map<String, Pair<String, String>>, fa: Boolean): String =
        categoryLabel(id, groups, lang = if (fa) UiLang.FA else UiLang.EN)

    /**
     * The resolution order is: the language's own table (RU, AR, TR only), then the fixed ids
     * "all" and "connection", then allCategories, then the caller's groups map, then the raw id
     * itself.
     */
    fun categoryLabel(id: String, groups: Map<String, Pair<String, String>>, lang: UiLang): String {
        // Languages with their own label tables; anything unresolved falls back to English.
        when (lang) {
            // An early return happens only when the table has a label. A null result falls through
            // to the steps below.
            UiLang.RU -> SyveroLocale.categoryLabelRu(id)?.let { return it }
            UiLang.AR -> SyveroLocale.categoryLabelAr(id)?.let { return it }
            UiLang.TR -> SyveroLocale.categoryLabelTr(id)?.let { return it }
            else -> Unit
        }
        // This flag is true only for FA. RU, AR and TR fall through here with fa false, as does
        // any other language, so they receive the English titles from the later steps.
        val fa = lang == UiLang.FA
        // "all" is a pseudo-category with no entry in allCategories or groups. It must be answered
        // before the table lookups.
        if (id == "all") {
            return if (fa) "همه" else "All"
        }
        // "connection" is given a label here because allCategories has no entry for it, even
        // though the built-in "number" product uses it.
        if (id == "connection") {
            return if (fa) "ارتباطات" else "Communication"
        }
        // The built-in table takes priority over the caller's groups, so a server-supplied title
        // for an id such as "games" is ignored.
        val meta = allCategories.find { it.id == id }
        if (meta != null) {
            return if (fa) meta.titleFa else meta.titleEn
        }
        // In groups, the pair's first value is treated as the Persian title and the second as the
        // English one.
        val pair = groups[id]
        if (pair != null) {
            return if (fa) pair.first else pair.second
        }
        // An id found nowhere is shown as-is. For example, "foo" with an empty groups map returns
        // "foo".
        return id
    }

    /**
     * "store" gets three fixed slides, and "manor" and "accounting" get two each. Every other id
     * gets two generic slides. Each slide's arguments are Persian title, English title, Persian
     * body, English body, then start and end colors. In the generic case, the first slide reuses
     * the product's own gradient, and its title depends on firstParty.
     */
    fun featureSlidesFor(product: StoreProduct): List<ProductFeatureSlide> = when (product.id) {
        "store" -> listOf(
            ProductFeatureSlide("امضای رمزنگاری RSA-3072", "RSA-3072 Signed Feed", "اعتبارسنجی مستقل فهرست انتشار با کلید عمومی پین‌شده پیش از دریافت هر بایت.", "Pinned public-key verification of release metadata before any byte is installed.", Color(0xFF14281D), Color(0xFF2F5E41)),
            ProductFeatureSlide("موتور دانلود ضدقطع", "Resumable Range Engine", "ادامهٔ هوشمند دانلود از نقطهٔ توقف با پروتکل HTTP 206 و کنترل کامل SHA-256.", "Pause and resume interrupted APK transfers with full-file SHA-256 verification.", Color(0xFF182436), Color(0xFF334E73)),
            ProductFeatureSlide("سپر ضد فیشینگ ناشران", "Anti-Phishing Cert Shield", "تطبیق خودکار اثرانگشت گواهی امضای اپ‌های حساس و بانکی پیش از نصب یا آپدیت.", "Automatic APK certificate fingerprint matching against impersonation attacks.", Color(0xFF27223B), Color(0xFF4F4578))
        )

        "manor" -> listOf(
            ProductFeatureSlide("داستان تعاملی و رازآلود", "Interactive Mystery", "کاوش در تالارها و اتاق‌های عمارت وزین با تصمیم‌های اثرگذار و روایت فارسی روان.", "Explore Syvero Manor chapters with branching narrative choices.", Color(0xFF562B31), Color(0xFF964F55)),
            ProductFeatureSlide("طراحی بصری چشم‌نواز", "Handcrafted Visuals", "نورپردازی هنری و رابط کاربری بهینه‌شده برای صفحه‌نمایش موبایل.", "Warm atmospheric scenes tailored for mobile touchscreens.", Color(0xFF42304D), Color(0xFF79588C))
        )

        "accounting" -> listOf(
            ProductFeatureSlide("ثبت سریع اسناد مالی", "Fast Invoicing & Ledger", "ثبت دریافت، پرداخت و مرور تراز حساب‌ها با رابط فارسی خوانا.", "Record transactions, invoices, and balances with clean RTL layouts.", Color(0xFF1D3B52), Color(0xFF3B6F94)),
            ProductFeatureSlide("هماهنگ با فضای ابری وزین", "Syvero Cloud Sync", "دسترسی امن HTTPS به محیط کاربری حسابداری کسب‌وکار.", "Secure HTTPS connection to your Syvero Accounting workspace.", Color(0xFF1F423B), Color(0xFF3D7A6E))
        )

        else -> listOf(
            ProductFeatureSlide(
                if (product.firstParty) "محصول رسمی وزین آنلاین" else "بررسی‌شده در برنامه‌های وزین",
                if (product.firstParty) "Official Syvero Product" else "Reviewed on Syvero Apps",
                "بررسی خودکار گواهی امضا، دسترسی‌های مانیفست و سلامت بسته پیش از عرضه.",
                "Automated certificate, manifest permission, and integrity checks prior to listing.",
                product.colorStart, product.colorEnd
            ),
            ProductFeatureSlide("شفافیت کامل مجوزها", "Transparent Permissions", "نمایش دقیق دسترسی‌های اندروید به زبان ساده بدون ردیاب‌های پنهان.", "Plain-language Android permission disclosures before installation.", Color(0xFF1C2430), Color(0xFF36455C))
        )
    }

    /**
     * Returns permission lines to show for a product. A product's own permissionsFa is used only
     * for Persian requests. English requests never read it and always get built-in text.
     */
    fun declaredPermissionsFor(product: StoreProduct, fa: Boolean): List<String> {
        // Persian lines from the catalog entry take priority over every built-in text. If the list
        // is empty, the built-in texts below apply.
        if (fa && product.permissionsFa.isNotEmpty()) {
            return product.permissionsFa
        }
        // The "store" product has three fixed lines in each language, checked before the generic
        // message.
        if (product.id == "store") {
            if (fa) {
                return listOf(
                    "اتصال امن اینترنت (HTTPS) برای دریافت کاتالوگ و فید امضاشده",
                    "درخواست نصب بسته (REQUEST_INSTALL_PACKAGES) صرفاً برای نصب/آپدیت اپ‌های تأییدشده",
                    "صفر دسترسی به موقعیت مکانی، مخاطبین، میکروفون یا فهرست کامل برنامه‌های گوشی"
                )
            }
            // This is the English counterpart of the three Persian lines above, kept in the same
            // order.
            return listOf(
                "Secure HTTPS internet access for catalog and signed release feed",
                "Package installation request (REQUEST_INSTALL_PACKAGES) strictly for verified APKs",
                "Zero access to location, contacts, microphone, or full installed-app list"
            )
        }
        // For every other product, a single generic line is returned when the product supplies no
        // Persian permissions of its own.
        if (fa) {
            return listOf(
                "فهرست دقیق دسترسی‌های مانیفست هم‌زمان با انتشار نسخهٔ امضاشده توسط ابزار Syvero Catalog Studio استخراج و نمایش داده می‌شود."
            )
        }
        // This is the English generic line. It is returned for every non-store product regardless
        // of its permissionsFa.
        return listOf(
            "Exact Android manifest permissions are automatically extracted and published alongside each signed release."
        )
    }
}
