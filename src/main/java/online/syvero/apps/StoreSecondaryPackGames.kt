package online.syvero.apps

/** Quick-hub key of the entry that opens the games tab instead of selecting a pack. */
internal const val StoreSecondaryPackGames = "games_tab"
