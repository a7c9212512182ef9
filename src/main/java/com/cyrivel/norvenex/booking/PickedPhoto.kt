/*
 * Lets a Compose screen open the system photo picker for images only, and wraps each returned
 * content URI with a context so its bytes can be read later. The composable hands back a launch
 * lambda, and chosen photos reach onPicked as PickedPhoto objects.
 */
package com.cyrivel.norvenex.booking

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PickedPhoto(
    private val context: Context,
    val uri: Uri,
) {
    val previewModel: Any get() = uri

    /**
     * Reads the whole stream on the IO dispatcher and throws IllegalStateException when the
     * resolver returns no stream.
     */
    suspend fun readBytes(): ByteArray = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Could not open selected image")
    }
}

@Composable
fun rememberAfterServicePhotoPicker(
    maxItems: Int,
    onPicked: (List<PickedPhoto>) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems.coerceAtLeast(1))
    ) { uris ->
        if (uris.isNotEmpty()) {
            onPicked(uris.map { PickedPhoto(context, it) })
        }
    }
    // Keyed on the launcher, so callers get the same lambda across recompositions.
    return remember(launcher) {
        {
            launcher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
    }
}
