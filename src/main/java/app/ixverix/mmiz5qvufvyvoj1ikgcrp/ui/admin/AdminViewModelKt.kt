package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage

const val BLOCKED_FILTER = "blocked"

/** Convertit un échec bas niveau en message lisible. Sans effet sur le succès. */
internal fun <T> Result<T>.friendly(): Result<T> {
    val e = exceptionOrNull() ?: return this
    // The original exception type and cause are dropped; only the user message remains.
    return Result.failure(Exception(e.userMessage()))
}
