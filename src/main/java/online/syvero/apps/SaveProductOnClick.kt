package online.syvero.apps

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Click handler that adds or removes the product in the saved set and persists the set. */
class SaveProductOnClick(
    private val prod: StoreProduct,
    private val scope: CoroutineScope,
    private val savedState: MutableState<Set<String>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val next = if (prod.id in savedState.value) savedState.value - prod.id else savedState.value + prod.id
        savedState.value = next
        // Same key and string-set form that sanitizeSavedPreferences reads at start.
        scope.launch(Dispatchers.IO) {
            context.getSharedPreferences("vazinapps_preview_prefs", Context.MODE_PRIVATE)
                .edit().putStringSet("saved", next).apply()
        }
    }
}
