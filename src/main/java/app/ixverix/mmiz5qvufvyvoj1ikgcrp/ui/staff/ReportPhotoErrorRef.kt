/*
 * Adapts the view model's reportPhotoError into a plain (String) -> Unit callback.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

class ReportPhotoErrorRef(
    private val receiver: DriverSpaceViewModel,
) : (String) -> Unit {
    override fun invoke(photoError: String) {
        receiver.reportPhotoError(photoError)
    }
}
