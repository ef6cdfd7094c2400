/*
 * Groups the photo callbacks into one value, along with a set of kind strings (sendingKinds) and a
 * set of photo ids (deletingIds).
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.OrderPhoto

class DriverPhotoActions(
    val onRetake: (String, ByteArray) -> Unit,
    val sendingKinds: Set<String>,
    val deletingIds: Set<Long>,
    val onUpload: (String, ByteArray) -> Unit,
    val onDelete: (OrderPhoto) -> Unit,
    val onError: (String) -> Unit,
    val onRxOriginal: (ByteArray) -> Unit,
)
