/*
 * Uploads one JPEG for the bound order with the kind fixed to "delivery", also handing over that
 * order's current deliveryPhotos.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

internal class UploadDeliveryPhotoAction(
  private val vm: DriverSpaceViewModel,
  private val order: Order,
) : (ByteArray) -> Unit {
  override fun invoke(jpeg: ByteArray) {
    vm.uploadPhoto(order, "delivery", jpeg, order.deliveryPhotos)
  }
}
