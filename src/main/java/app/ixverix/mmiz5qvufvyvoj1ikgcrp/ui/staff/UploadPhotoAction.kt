/*
 * Uploads one JPEG for the bound order under a kind chosen by the caller, without passing any
 * existing photos.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class UploadPhotoAction(
  private val vm: DriverSpaceViewModel,
  private val order: Order,
) : (String, ByteArray) -> Unit {
  override fun invoke(kind: String, jpeg: ByteArray) {
    vm.uploadPhoto(order, kind, jpeg)
  }
}
