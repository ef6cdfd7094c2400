package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreOverview
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

@Composable
private fun StatusNote(icon: ImageVector, text: String) {
    // Modifier order matters: clip comes before background so the fill takes the rounded corners,
    // and padding comes after background so the 12 dp inset is painted in the canvas colour.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Somba.canvas)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative; the text beside it carries the
        // meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = Somba.green)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Somba.green, style = MaterialTheme.typography.labelLarge)
    }
}

// Shows a spinner while loading, an error with retry on failure, or the content once ready.
@Composable
private fun OverviewLoadable(
    model: StoreSpaceViewModel,
    content: @Composable (StoreOverview) -> Unit,
) {
    // Binding model.overview to a local val lets the branches smart-cast it to read message and
    // data, and reads the property only once per pass.
    when (val o = model.overview) {
        Loadable.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Somba.green)
        }
        is Loadable.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ErrorState(o.message, onRetry = { model.load() })
        }
        is Loadable.Ready -> content(o.data)
    }
}
