package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Загрузка **одного** фото к отзыву. Успех → полученная ссылка сохраняется в [photoUrl],
 * ошибка → её сообщение в [error]; в любом случае загрузка завершается.
 */
internal suspend fun uploadReviewPhoto(
    onUploadPhoto: suspend (Context, Uri) -> Result<String>,
    context: Context,
    uri: Uri,
    photoUrl: MutableState<String?>,
    error: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
    val result = onUploadPhoto(context, uri)
    result.onSuccess { key -> photoUrl.value = key }
    result.onFailure { e -> error.value = e.message }
    // Runs after either outcome. A success leaves any earlier error message in place, and a
    // failure leaves any earlier photoUrl in place.
    uploading.value = false
}
