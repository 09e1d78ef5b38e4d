package online.syvero.apps

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

@Composable
internal fun rememberRemoteStoreImage(
    context: Context,
    url: String?,
    maxDimPx: Int = 256,
): ImageBitmap? {
    // Keyed on url and size, so a change resets the state to the memory-cache hit for the new key,
    // or null.
    val state = remember(url, maxDimPx) {
        mutableStateOf(SyveroImageCache.peekMemory(url, maxDimPx))
    }
    LaunchedEffect(url, maxDimPx) {
        // Loads only on a memory miss with a usable url; a null or blank url leaves the result
        // null.
        if (state.value == null && !url.isNullOrBlank()) {
            state.value = SyveroImageCache.load(context, url, maxDimPx)
        }
    }
    return state.value
}
