package online.syvero.apps

/**
 * @param selected آیا این مورد اکنون انتخاب شده است.
 */
internal class StoreQuickHubRowPackAction(
    private val item: StoreQuickHubRowHubItem,
    private val onOpenGames: () -> Unit,
    private val onSelectPack: (String) -> Unit,
    private val selected: Boolean
) : () -> Unit {
    override fun invoke() {
        // games_tab is no pack: it opens games and never reaches onSelectPack.
        if (item.key == StoreSecondaryPackGames) {
            onOpenGames()
            return
        }
        // Tapping an already selected pack falls back to "all".
        val target = if (selected) {
            // Reselecting "all" keeps "all" rather than toggling.
            if (item.key == "all") item.key else "all"
        } else {
            item.key
        }
        onSelectPack(target)
    }
}
