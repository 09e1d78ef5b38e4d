package online.syvero.apps

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The store's root: restores the saved preferences, loads the catalog, the release feed and the
 * installed-apps snapshot, provides language, palette and snapshot, and joins the five tabs and
 * the product detail.
 */
@Composable
fun SyveroStoreRoot(
    initialOpenAppId: String?,
    onConsumeInitialOpenAppId: () -> Unit,
    initialTabUpdatesRequested: Boolean,
    onConsumeUpdatesTabRequest: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("vazinapps_preview_prefs", Context.MODE_PRIVATE) }
    val langKey = remember { mutableStateOf(AppLangPref.SYSTEM.key) }
    val themeKey = remember { mutableStateOf(ThemeMode.SYSTEM.key) }
    val saved = remember { mutableStateOf(emptySet<String>()) }
    val products = remember { mutableStateOf(emptyList<StoreProduct>()) }
    val groups = remember { mutableStateOf(emptyMap<String, Pair<String, String>>()) }
    val snapshot = remember { mutableStateOf<OfficialReleaseSnapshot?>(null) }
    val installedSnap = remember { mutableStateOf(InstalledAppsSnapshot()) }
    val selectedProductId = remember { mutableStateOf<String?>(null) }
    val transferStates = SyveroDownloadEngine.states.collectAsState()
    val installRevision by SyveroDownloadEngine.installRevision.collectAsState()
    val rescan = remember { mutableIntStateOf(0) }
    val tab = remember { mutableIntStateOf(0) }
    // Home, apps-tab and search state stay here so they survive a visit to the detail.
    val query = remember { mutableStateOf("") }
    val subTab = remember { mutableStateOf("apps") }
    val pack = remember { mutableStateOf("all") }
    val appsCategory = remember { mutableStateOf("all") }
    val publisherFilter = remember { mutableStateOf<String?>(null) }
    val sortOption = remember { mutableStateOf(StoreSortOption.FEATURED) }
    val gridView = remember { mutableStateOf(false) }
    val releasesById = remember(snapshot.value) { snapshot.value?.entries?.associateBy { it.id } ?: emptyMap() }
    val refreshKey = installRevision.toInt()

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { sanitizeSavedPreferences(context, langKey, themeKey, saved) }
        fun show(directory: SyveroDirectory) {
            products.value = SyveroCatalogDefaults.fromDirectory(directory)
            groups.value = directory.categories.associate { it.id to (it.fa to it.en) }
        }
        withContext(Dispatchers.IO) { SyveroDirectoryV2.peekMemory() ?: SyveroDirectoryV2.loadDiskCache(context) }?.let(::show)
        val directory = try { loadSyveroDirectory(context, force = false) } catch (e: Exception) { null }
        if (directory != null) show(directory) else if (products.value.isEmpty()) products.value = SyveroCatalogDefaults.fallbackProducts
    }
    LaunchedEffect(Unit) {
        snapshot.value = withContext(Dispatchers.IO) { OfficialBetaUpdater.loadDiskSnapshot(context) }
        SyveroAutoUpdateManager.initialize(context)
        SyveroAutoUpdateManager.runDiscoveryAndMaybeAutoUpdate(context, allowBackgroundDownload = true)?.let { snapshot.value = it }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) rescan.intValue++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeEffect(lifecycleOwner.lifecycle, observer)
    }
    LaunchedEffect(products.value, releasesById, installRevision, rescan.intValue) {
        val snap = SyveroInstalledSnapshotLoader.capture(context, products.value, releasesById)
        installedSnap.value = snap
        val upToDate = releasesById.filter { (id, release) ->
            snap.entry(id)?.let { it.isInstalled && it.effectiveVersionCode!! >= release.versionCode } == true
        }.keys
        withContext(Dispatchers.IO) {
            SyveroDownloadEngine.syncPersistedDiskStates(context, snapshot.value, upToDate)
            SyveroDownloadEngine.pruneCompletedInstalled(context, upToDate)
        }
    }
    LaunchedEffect(initialOpenAppId) {
        if (initialOpenAppId != null) {
            selectedProductId.value = initialOpenAppId
            onConsumeInitialOpenAppId()
        }
    }
    LaunchedEffect(initialTabUpdatesRequested) {
        if (initialTabUpdatesRequested) {
            tab.intValue = 3
            selectedProductId.value = null
            onConsumeUpdatesTabRequest()
        }
    }

    val langPref = AppLangPref.fromKey(langKey.value)
    val lang = SyveroLocale.rememberResolvedLang(langPref)
    val themeMode = ThemeMode.fromKey(themeKey.value)
    val dark = if (themeMode == ThemeMode.SYSTEM) isSystemInDarkTheme() else themeMode == ThemeMode.DARK
    val colors = if (dark) DarkSyveroColors else LightSyveroColors
    val fa = lang.isFa
    LaunchedEffect(products.value, lang) { SyveroDownloadEngine.registerTitles(products.value.associate { it.id to it.displayName(lang) }) }
    val changeLang: (AppLangPref) -> Unit = { langKey.value = it.key; prefs.edit().putString("language_mode", it.key).apply() }
    val changeTheme: (ThemeMode) -> Unit = { themeKey.value = it.key; prefs.edit().putString("theme_mode", it.key).apply() }
    val openProduct: (StoreProduct) -> Unit = { SelectProductOnClick(it, selectedProductId)() }
    val cardAction: (StoreProduct) -> Unit = {
        ProductPrimaryActionOnClick(it, context, releasesById, scope, installedSnap, selectedProductId, transferStates)()
    }
    val toggleSave: (String) -> Unit = { id -> products.value.find { it.id == id }?.let { SaveProductOnClick(it, scope, saved, context)() } }

    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        CompositionLocalProvider(
            LocalUiLang provides lang,
            LocalSyveroColors provides colors,
            LocalInstalledSnapshot provides installedSnap.value,
            LocalLayoutDirection provides if (lang.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            val selected = products.value.find { it.id == selectedProductId.value }
            BackHandler(enabled = selected != null) { selectedProductId.value = null }
            Surface(Modifier.fillMaxSize(), color = colors.bg) {
                if (selected != null) {
                    ProductDetailScreen(
                        context = context,
                        product = selected,
                        release = releasesById[selected.id],
                        transferState = transferStates.value[selected.id] ?: AppTransferState.Idle,
                        saved = selected.id in saved.value,
                        refreshKey = refreshKey,
                        onPrimaryAction = { cardAction(selected) },
                        onToggleSave = { toggleSave(selected.id) },
                        onClose = { selectedProductId.value = null },
                    )
                } else Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().background(colors.headerBg).padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(lang.brandTitle, Modifier.weight(1f), color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        Surface(onClick = { changeLang(lang.nextTogglePref) }, shape = RoundedCornerShape(50), color = colors.secondaryBtnBg) {
                            Text(lang.pillBadgeText, Modifier.padding(horizontal = 12.dp, vertical = 5.dp), color = colors.secondaryBtnFg, fontWeight = FontWeight.Bold)
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        val scroll = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                        when (tab.intValue) {
                            0 -> StoreHomeTab(
                                context, products.value, groups, releasesById, transferStates, installedSnap, selectedProductId,
                                saved, query, subTab, pack, refreshKey, openProduct, cardAction, onOpenGames = { tab.intValue = 2 },
                            )
                            1 -> Column(scroll) {
                                AppsDirectoryTabContent(
                                    context = context,
                                    fa = fa,
                                    products = products.value,
                                    groups = groups.value,
                                    selectedCategory = appsCategory.value,
                                    publisherFilter = publisherFilter.value,
                                    sortOption = sortOption.value,
                                    gridView = gridView.value,
                                    savedIds = saved.value,
                                    releasesById = releasesById,
                                    transferStates = transferStates.value,
                                    refreshKey = refreshKey,
                                    onSelectCategory = { appsCategory.value = it },
                                    onSelectPublisher = { publisherFilter.value = it },
                                    onClearPublisherFilter = { publisherFilter.value = null },
                                    onChangeSort = { sortOption.value = it },
                                    onToggleGridView = { gridView.value = !gridView.value },
                                    onOpenProduct = openProduct,
                                    onToggleSave = toggleSave,
                                    onCardAction = cardAction,
                                )
                            }
                            2 -> Column(scroll) {
                                GamesHubTabContent(
                                    context, fa, products.value, groups.value, saved.value, releasesById, transferStates.value,
                                    refreshKey, openProduct, toggleSave, cardAction,
                                )
                            }
                            3 -> SyveroUpdatesPanel(
                                context, products.value, groups.value, releasesById, snapshot.value, installedSnap, selectedProductId,
                                transferStates, saved, refreshKey, onSnapshot = { snapshot.value = it },
                            )
                            else -> Column(scroll) {
                                TrustAndSettingsTab(
                                    context = context,
                                    langPref = langPref,
                                    themeMode = themeMode,
                                    snapshot = snapshot.value,
                                    onRescanAudit = { rescan.intValue++ },
                                    onChangeTheme = changeTheme,
                                    onChangeLangPref = changeLang,
                                )
                            }
                        }
                    }
                    NavigationBar(containerColor = colors.navBg) {
                        listOf(
                            Icons.Rounded.Home to tr(lang, "خانه", "Home", "Главная", "الرئيسية", "Ana sayfa"),
                            Icons.Rounded.Apps to tr(lang, "برنامه‌ها", "Apps", "Приложения", "التطبيقات", "Uygulamalar"),
                            Icons.Rounded.SportsEsports to tr(lang, "بازی‌ها", "Games", "Игры", "الألعاب", "Oyunlar"),
                            Icons.Rounded.SystemUpdate to tr(lang, "به‌روزرسانی‌ها", "Updates", "Обновления", "التحديثات", "Güncellemeler"),
                            Icons.Rounded.Settings to tr(lang, "تنظیمات", "Settings", "Настройки", "الإعدادات", "Ayarlar"),
                        ).forEachIndexed { index, (icon, label) ->
                            NavigationBarItem(
                                selected = tab.intValue == index,
                                onClick = { tab.intValue = index },
                                icon = { Icon(icon, contentDescription = null) },
                                label = { Text(label, fontSize = 10.sp, maxLines = 1) },
                                colors = NavigationBarItemDefaults.colors(
                                    indicatorColor = colors.navIndicator,
                                    selectedIconColor = colors.textPrimary,
                                    selectedTextColor = colors.textPrimary,
                                    unselectedIconColor = colors.textSecondary,
                                    unselectedTextColor = colors.textSecondary,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}

// items() takes keys as (Int) -> Any, while most key lookups of the item contents answer Any?,
// which item() takes.
private fun LazyListScope.indexedItems(count: Int, key: (Int) -> Any?, contentType: (Int) -> Any?, content: @Composable LazyItemScope.(Int) -> Unit) =
    repeat(count) { index -> item(key(index), contentType(index)) { content(index) } }

/**
 * Home tab: search, the apps/games sub-tabs, the quick-hub packs, the two shelves, the spotlight
 * rail, the game showcase and the product rows; a query shows the matching rows instead.
 */
@Composable
private fun StoreHomeTab(
    context: Context,
    products: List<StoreProduct>,
    groups: MutableState<Map<String, Pair<String, String>>>,
    releasesById: Map<String, OfficialReleaseEntry>,
    transferStates: State<Map<String, AppTransferState>>,
    installedSnap: MutableState<InstalledAppsSnapshot>,
    selectedProductId: MutableState<String?>,
    saved: MutableState<Set<String>>,
    query: MutableState<String>,
    subTab: MutableState<String>,
    pack: MutableState<String>,
    refreshKey: Int,
    openProduct: (StoreProduct) -> Unit,
    cardAction: (StoreProduct) -> Unit,
    onOpenGames: () -> Unit,
) {
    val colors = LocalSyveroColors.current
    val lang = LocalUiLang.current
    val fa = lang.isFa
    val scope = rememberCoroutineScope()
    val games = subTab.value == "games"
    val pool = products.filter { if (games) it.isGame else !it.isGame && (pack.value == "all" || it.category == pack.value) }
    val results = products.filter { p ->
        SyveroFormat.matchesQuery(query.value, p.nameFa, p.nameEn, p.displayName(lang), p.summary(lang), p.publisherName(lang), *p.tags.toTypedArray())
    }
    val subTabs = listOf(
        Triple("apps", Icons.Rounded.Apps, tr(lang, "برترین برنامه‌ها", "Top apps", "Лучшие приложения", "أفضل التطبيقات", "En iyi uygulamalar")),
        Triple("games", Icons.Rounded.SportsEsports, tr(lang, "برترین بازی‌ها", "Top games", "Лучшие игры", "أفضل الألعاب", "En iyi oyunlar")),
    )
    val packs = listOf(StoreQuickHubRowHubItem("all", SyveroCatalogDefaults.categoryLabel("all", groups.value, lang), Icons.Rounded.Apps, colors.ctaBg, colors.surfaceSubtle)) +
        products.filter { !it.isGame }.map { it.category }.distinct().map { id ->
            val accent = SyveroCatalogDefaults.allCategories.find { it.id == id }?.accent ?: colors.trustFg
            StoreQuickHubRowHubItem(id, SyveroCatalogDefaults.categoryLabel(id, groups.value, lang), Icons.Rounded.Category, accent, accent.copy(alpha = 0.12f))
        } +
        StoreQuickHubRowHubItem(StoreSecondaryPackGames, SyveroCatalogDefaults.categoryLabel("games", groups.value, lang), Icons.Rounded.SportsEsports, colors.dangerFg, colors.dangerBg)
    val featured = pool.sortedWith(ShortNameThenComparator(FeaturedFirstComparator(releasesById), lang))
    val recent = pool.sortedWith(UpdatedAtDescendingComparator())
    val rail = pool.filter { it.screenshotUrls.isNotEmpty() }
    val showcase = pool.filter { it.isGame }
    val heading: LazyListScope.(String) -> Unit = { text ->
        item { Text(text, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold) }
    }
    val shelf: LazyListScope.(List<StoreProduct>) -> Unit = { list ->
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val content = StoreShelfItemContent(list, context, fa, releasesById, transferStates.value, refreshKey, openProduct, cardAction)
                indexedItems(list.size, StoreShelfKeyLookup({ it.id }, list), StoreShelfContentTypeLookup(StoreShelfNullContentType, list)) { content.invoke(this, it) }
            }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr(lang, "جستجوی برنامه‌ها", "Search apps", "Поиск приложений", "البحث عن التطبيقات", "Uygulama ara")) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
        }
        if (query.value.isNotBlank()) {
            if (results.isEmpty()) heading(tr(lang, "نتیجه‌ای یافت نشد", "No results", "Ничего не найдено", "لا توجد نتائج", "Sonuç yok"))
            items(results.size, SearchResultsKeyLookup({ it.id }, results), SearchResultsContentTypeLookup(SearchResultsNullContentType, results)) {
                SearchResultsItemContent(
                    results, context, fa, lang, releasesById, refreshKey, selectedProductId, scope, transferStates, groups, saved, installedSnap,
                )(this, it)
            }
            return@LazyColumn
        }
        item {
            LazyRow {
                val content = StoreHomeSubTabsItem(subTabs, subTab.value, { subTab.value = it }, colors)
                indexedItems(subTabs.size, StoreHomeSubTabsKeyAt({ (it as Triple<*, *, *>).first }, subTabs), StoreHomeSubTabsContentTypeAt(StoreHomeSubTabsNullContentType, subTabs)) {
                    with(content) { invoke(it) }
                }
            }
        }
        if (!games) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val content = StoreQuickHubRowItemContent(packs, pack.value, onOpenGames, { key ->
                        StoreQuickHubRowPackAction(packs.first { it.key == key }, onOpenGames, { pack.value = it }, pack.value == key)()
                    }, colors)
                    items(packs.size, StoreQuickHubRowKeyLookup({ it.key }, packs), StoreQuickHubRowContentTypeLookup(StoreQuickHubRowNoContentType, packs)) {
                        content.invoke(this, it)
                    }
                }
            }
            heading(tr(lang, "برگزیده‌ها", "Top picks", "Лучшее", "الأبرز", "Öne çıkanlar"))
            shelf(featured)
            heading(tr(lang, "تازه به‌روزشده", "Recently updated", "Недавно обновлённые", "المحدّثة حديثاً", "Yeni güncellenenler"))
            shelf(recent)
        }
        if (rail.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val content = StoreMediaSpotlightRailItemContent(rail, context, fa, groups.value, lang, releasesById, transferStates.value, refreshKey, openProduct, cardAction)
                indexedItems(rail.size, StoreMediaKeyAt({ (it as StoreProduct).id }, rail), StoreMediaContentTypeAt(StoreMediaNullContentType, rail)) { content(this, it) }
            }
        }
        indexedItems(showcase.size, ItemKeyLookup({ it.id }, showcase), ItemContentTypeLookup(NullContentType, showcase)) {
            SyveroStoreRootItemContent(showcase, context, fa, releasesById, refreshKey, selectedProductId)(this, it)
        }
        if (!games) {
            heading(tr(lang, "همهٔ برنامه‌ها", "All apps", "Все приложения", "كل التطبيقات", "Tüm uygulamalar"))
            items(pool.size, AllAppsKeyLookup({ it.id }, pool), AllAppsContentTypeLookup(AllAppsNullContentType, pool)) {
                AllAppsItemContent(
                    pool, context, fa, lang, releasesById, refreshKey, selectedProductId, scope, transferStates, groups, saved, installedSnap,
                )(this, it)
            }
        }
    }
}
