/*
 * Carries a single url string, serialized under the key "url".
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadedImage(
    @SerialName("url") val url: String
)
