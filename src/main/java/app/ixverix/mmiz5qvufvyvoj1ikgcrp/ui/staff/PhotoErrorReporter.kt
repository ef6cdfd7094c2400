/*
 * Forwards each photo error message unchanged to the view model's reportPhotoError.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

internal class PhotoErrorReporter(
  private val receiver: DriverSpaceViewModel,
) : (String) -> Unit {
  override fun invoke(message: String) {
    receiver.reportPhotoError(message)
  }
}
