/*
 * Builds the app's osmdroid maps for Compose: a lifecycle-bound map view, a pin map, full-screen
 * dialogs and a non-interactive preview. rememberMapView creates and tracks the MapView.
 * SombaMap's update step keeps one Marker per pin id, takes each marker's icon from the file-wide
 * bitmap cache and calls fitMap to reframe the view. FullMapDialog and PinPickerDialog share the
 * full-screen dialog properties and MapTopBar. The picker reads the chosen point from the map
 * centre, under a fixed pin. Two plain helpers open a driving-directions URL and count the minutes
 * elapsed since a timestamp.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import java.util.Locale
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Turning off the platform default width lets the dialog fill the screen, and turning off
 * decorFitsSystemWindows lets content draw behind the system bars. That is why MapTopBar pads for
 * the status bar and the bottom panels pad for the navigation bar.
 */
private val fullScreen = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)

/** Conversion vers le type attendu par osmdroid. */
fun GeoPoint.osm() = org.osmdroid.util.GeoPoint(lat, lng)

/** Marqueur dessiné : pastille colorée avec l'emoji sur fond blanc, aiguille en dessous. */
private val markerCache = HashMap<String, Bitmap>()

/**
 * Each emoji and ring colour pair is drawn once and cached. Every call returns a new
 * BitmapDrawable wrapping that same shared bitmap. The cache key holds only the emoji and colour,
 * so the first context's density decides the pixel size.
 */
private fun markerDrawable(context: Context, emoji: String, ring: Int): BitmapDrawable {
    val key = "$emoji/$ring"
    val bitmap = markerCache.getOrPut(key) {
        val density = context.resources.displayMetrics.density
        // Worked example at density 2: size is 92 px and the stem is 18 px, so the bitmap is 92 ×
        // 110 px. The circle fills the top square and the needle uses the extra 18 px below it.
        val size = (46 * density).toInt()
        val stem = 9 * density
        val b = Bitmap.createBitmap(size, (size + stem).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val center = size / 2f
        paint.color = ring
        val aiguille = Path().apply {
            // The needle is a triangle whose base is 16dp wide, set 7dp above the circle's bottom
            // edge so the base is hidden by the disc. Its tip stops 1 px above the bitmap's bottom
            // edge.
            moveTo(center - 8 * density, size - 7 * density)
            lineTo(center + 8 * density, size - 7 * density)
            lineTo(center, size + stem - 1)
            close()
        }
        canvas.drawPath(aiguille, paint)
        // The ring-coloured disc has radius center. The white disc drawn over it is 3.5dp smaller,
        // which leaves a 3.5dp coloured ring; at density 2 the radii are 46 px and 39 px.
        canvas.drawCircle(center, center, center, paint)
        paint.color = android.graphics.Color.WHITE
        canvas.drawCircle(center, center, center - 3.5f * density, paint)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 23 * density
            textAlign = Paint.Align.CENTER
        }
        // Subtracting half of (descent + ascent) from the centre moves the baseline so the glyph's
        // vertical extent is centred in the circle. Ascent is negative, so for ascent −20 and
        // descent 5 the baseline sits 7.5 px below the centre.
        canvas.drawText(emoji, center, center - (text.descent() + text.ascent()) / 2f, text)
        b
    }
    return BitmapDrawable(context.resources, bitmap)
}

/** Crée et relie une [MapView] au cycle de vie courant. */
@Composable
fun rememberMapView(): MapView {
    val context = LocalContext.current
    // With no key, remember keeps one MapView for as long as this call site stays in composition.
    // Osm.configure runs in the same block, so it runs once and always before the view is
    // constructed.
    val map = remember {
        Osm.configure(context)
        MapView(context).apply {
            setTileSource(Osm.tiles)
            // The tile server is outside this build's reach: no tile downloads, so the pins show
            // on a blank map.
            setUseDataConnection(false)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            // The zoom range is clamped to 4–19, and fitMap later caps automatic framing at 17.
            minZoomLevel = 4.0
            maxZoomLevel = 19.0
            // N'afficher le monde qu'une fois.
            setHorizontalMapRepetitionEnabled(false)
            setVerticalMapRepetitionEnabled(false)
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on both the lifecycle and the map, so a new owner removes the old
    // observer through the returned disposable result. That result is built from the lifecycle,
    // the observer and the map.
    DisposableEffect(lifecycle, map) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) map.onResume()
        MapViewDisposable(lifecycle, observer, map)
    }
    return map
}

/**
 * With zero or one point, the map centres on that point or on the fallback at the given zoom. With
 * two or more, it fits their bounding box.
 */
private fun fitMap(mv: MapView, points: List<GeoPoint>, fallback: GeoPoint, zoom: Double) {
    if (points.size < 2) {
        mv.controller.setZoom(zoom)
        mv.controller.setCenter((points.firstOrNull() ?: fallback).osm())
        return
    }
    val box = BoundingBox.fromGeoPointsSafe(points.map { it.osm() })
    // The padding is 56dp in pixels, keeping pins off the map edges; at density 3 it is 168 px.
    val padding = (56 * mv.resources.displayMetrics.density).toInt()
    val apply = {
        mv.zoomToBoundingBox(box, false, padding)
        if (mv.zoomLevelDouble > 17) mv.controller.setZoom(17.0)
        Unit
    }
    // Fitting a box needs the view's pixel size. Before the first layout, width and height are 0,
    // so the fit waits for the first-layout callback.
    if (mv.width > 0 && mv.height > 0) apply() else mv.addOnFirstLayoutListener { _, _, _, _, _ -> apply() }
}

/**
 * Carte Somba avec des épingles. Le cadre se recale sur les épingles quand
 * leur liste change ou qu'une épingle déplacée sort de l'écran ; gestes
 * actifs uniquement si [interactive].
 */
@Composable
fun SombaMap(
    pins: List<MapPin>,
    modifier: Modifier = Modifier,
    fallbackCenter: GeoPoint = SombaConfig.cityCenter("kinshasa"),
    zoom: Double = 15.0,
    interactive: Boolean = true,
) {
    val context = LocalContext.current
    val map = rememberMapView()
    // Markers are keyed by pin id and survive recomposition. A marker's icon is chosen only when
    // it is first created for an id, so a later emoji or ring change under the same id keeps the
    // old icon.
    val markers = remember { HashMap<String, Marker>() }
    // This one-slot array is a mutable holder; writing to it does not trigger recomposition. It
    // starts as null, so the first update always differs from the id set and fits the map.
    val fittedFor = remember { arrayOfNulls<Set<String>>(1) }
    // Holds each pin's last known point, used to tell whether a pin has moved since the previous
    // update.
    val lastPins = remember { HashMap<String, GeoPoint>() }

    Box(modifier = modifier) {
        AndroidView(
            factory = {
                map.apply {
                    // The listener is set only in the factory and consumes every touch, so
                    // gestures never reach the map. A later change to interactive does not add or
                    // remove it.
                    if (!interactive) setOnTouchListener { _, _ -> true }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { mv ->
                val ids = pins.map { it.id }.toSet()
                markers.keys.filter { it !in ids }.forEach { id ->
                    markers.remove(id)?.let { mv.overlays.remove(it) }
                }
                pins.forEach { pin ->
                    val marker = markers.getOrPut(pin.id) {
                        Marker(mv).apply {
                            // Anchoring at the bottom centre puts the needle's tip on the
                            // coordinate rather than the middle of the disc.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            // With no info window and a click listener that returns true, a tap on
                            // a marker is consumed without opening a bubble.
                            infoWindow = null
                            icon = markerDrawable(context, pin.emoji, pin.ring.toArgb())
                            setOnMarkerClickListener { _, _ -> true }
                            mv.overlays.add(this)
                        }
                    }
                    // The position is refreshed on every update, so a moved pin keeps its marker
                    // and only relocates.
                    marker.position = pin.point.osm()
                }
                // Recadrer : première fois, ajout/retrait d'épingle, ou une
                // épingle a bougé vers une position hors de l'écran.
                val moved = mv.width > 0 && pins.any { pin ->
                    val previous = lastPins[pin.id]
                    // A pin counts as moved only if it had an earlier point, that point changed
                    // and the new one lies outside the visible box. For example, a pin going from
                    // A to B with B still on screen does not refit. The width check skips this
                    // before layout, when the visible box is not yet meaningful.
                    previous != null && previous != pin.point &&
                        !mv.boundingBox.contains(pin.point.lat, pin.point.lng)
                }
                pins.forEach { lastPins[it.id] = it.point }
                if (fittedFor[0] != ids || moved) {
                    // Set equality means that reordering the same ids never refits. Adding or
                    // removing any id does.
                    fittedFor[0] = ids
                    fitMap(mv, pins.map { it.point }, fallbackCenter, zoom)
                }
                mv.invalidate()
            },
        )
        // Declared after the map, so the attribution draws on top of it in the bottom-end corner.
        MapAttribution(Modifier.align(Alignment.BottomEnd))
    }
}

/** Mention © OpenStreetMap en petit encart. */
@Composable
fun MapAttribution(modifier: Modifier = Modifier) {
    Text(
        modifier = modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White.copy(alpha = 0.85f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        text = "© OpenStreetMap contributors",
        color = Somba.ink.copy(alpha = 0.8f),
        fontSize = 10.sp,
    )
}

/** Barre haute commune aux cartes plein écran (sous la barre d'état). */
@Composable
private fun MapTopBar(title: String, subtitle: String?, onBack: () -> Unit) {
    TopAppBar(
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleLarge)
                // With a null subtitle, only the title line is shown.
                subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium) }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack, content = backIconLambda)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Somba.greenDark,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
        ),
        windowInsets = WindowInsets.statusBars,
    )
}

/** Carte plein écran avec barre retour et panneau facultatif ancré en bas. */
@Composable
fun FullMapDialog(
    title: String,
    subtitle: String? = null,
    pins: List<MapPin>,
    onClose: () -> Unit,
    fallbackCenter: GeoPoint = SombaConfig.cityCenter("kinshasa"),
    panel: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Dialog(onDismissRequest = onClose, properties = fullScreen) {
        Column(Modifier.fillMaxSize().background(Somba.canvas)) {
            MapTopBar(title, subtitle, onClose)
            // Weight 1 gives the map all the height left after the top bar and the optional panel.
            SombaMap(
                pins = pins,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                fallbackCenter = fallbackCenter,
            )
            // With no panel, no bottom column is composed and the map reaches the bottom of the
            // dialog.
            panel?.let {
                Column(
                    Modifier.fillMaxWidth().background(Color.White).windowInsetsPadding(WindowInsets.navigationBars).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = it,
                )
            }
        }
    }
}

/**
 * Sélecteur d'adresse : carte plein écran avec une épingle fixe au centre,
 * un bouton qui recadre sur la position du téléphone, et "Confirmer" qui
 * renvoie les coordonnées choisies.
 */
@Composable
fun PinPickerDialog(
    title: String,
    start: GeoPoint?,
    cityId: String,
    cityName: String,
    onDismiss: () -> Unit,
    onConfirm: (GeoPoint) -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = fullScreen) {
        val map = rememberMapView()
        val haptic = LocalHapticFeedback.current
        var hint by remember { mutableStateOf<String?>(null) }
        val dragging = remember { mutableStateOf(false) }
        // The pin rises 14dp, with animation, while a finger is down or moving, and drops back
        // when dragging ends.
        val pinLift by animateFloatAsState(if (dragging.value) -14f else 0f, label = "pin")

        // Remembered against the city and the map so the callback sees the current ones. A found
        // point inside the city clears the hint and animates to zoom 18 over 600 ms. A point
        // outside keeps the map where it is and shows the hint. Any other outcome shows its
        // problem text.
        val onLocation: (LocationOutcome) -> Unit = remember(cityId, map, cityName) {
            { outcome: LocationOutcome ->
                when (outcome) {
                    is LocationOutcome.Found ->
                        if (outcome.point.isInCity(cityId)) {
                            hint = null
                            map.controller.animateTo(outcome.point.osm(), 18.0, 600L)
                        } else {
                            hint = "Votre position semble loin de $cityName. Placez l'épingle à la main sur la carte."
                        }
                    else -> hint = outcome.problem()
                }
            }
        }
        val myLocation = rememberLocationAction(onLocation)

        // Centrer la carte sur le point de départ, ou sur la ville à défaut.
        LaunchedEffect(Unit) {
            configurePinPicker(map, start, cityId)
        }

        Column(Modifier.fillMaxSize().background(Somba.canvas)) {
            MapTopBar(title, "Faites glisser la carte sous l'épingle", onDismiss)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                AndroidView(
                    factory = {
                        map.apply {
                            // Returning false leaves the event for the map's own panning and
                            // zooming. Up, cancel and any other action set dragging back to false.
                            setOnTouchListener { _, ev ->
                                dragging.value = ev.actionMasked == MotionEvent.ACTION_MOVE ||
                                    ev.actionMasked == MotionEvent.ACTION_DOWN
                                false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Épingle fixe au centre de la carte ; un point marque le
                // centre exact.
                Box(Modifier.align(Alignment.Center).size(10.dp).clip(CircleShape).background(Somba.ink.copy(alpha = 0.35f)))
                // The icon is 52dp and centred. Moving it up 24dp puts its lower edge 2dp below
                // the centre dot, so the drawn tip points at the dot.
                Icon(
                    imageVector = Icons.Rounded.LocationOn,
                    contentDescription = "Épingle",
                    tint = Somba.green,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = (-24).dp)
                        .graphicsLayer { translationY = pinLift * density }
                        .size(52.dp)
                        .shadow(0.dp),
                )
                MapAttribution(Modifier.align(Alignment.BottomEnd))
            }
            Column(
                Modifier.fillMaxWidth().background(Color.White).windowInsetsPadding(WindowInsets.navigationBars).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Placez l'épingle sur l'entrée de la maison ou du bâtiment. Le motard la suivra en plus de l'adresse.",
                    color = Somba.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                hint?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // While the location action is busy, the button is disabled and its icon is
                    // replaced by a spinner.
                    OutlinedButton(
                        onClick = myLocation.run,
                        enabled = !myLocation.busy,
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier.height(56.dp),
                    ) {
                        if (myLocation.busy) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Somba.green)
                        } else {
                            Icon(Icons.Rounded.MyLocation, contentDescription = null, tint = Somba.green)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text("Ma position", color = Somba.green)
                    }
                    // The confirmed point is the map centre, which is the spot under the fixed
                    // pin, not the icon's drawn position.
                    YellowButton(
                        text = "Confirmer",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            val c = map.mapCenter
                            onConfirm(GeoPoint(c.latitude, c.longitude))
                        },
                    )
                }
            }
        }
    }
}

/** Aperçu non interactif de la carte, dans un cadre arrondi. */
@Composable
fun MapPreview(
    pins: List<MapPin>,
    modifier: Modifier = Modifier,
    zoom: Double = 16.0,
    fallbackCenter: GeoPoint = SombaConfig.cityCenter("kinshasa"),
) {
    Surface(shape = RoundedCornerShape(18.dp), color = Somba.greenSoft, modifier = modifier) {
        SombaMap(pins, Modifier.fillMaxSize(), fallbackCenter, zoom, interactive = false)
    }
}

/** Ouvre l'itinéraire routier dans Google Maps, avec une étape facultative. */
fun openDirections(context: Context, destination: GeoPoint?, destinationText: String, via: GeoPoint? = null, viaText: String? = null): Boolean {
    // Locale.US keeps the dot as the decimal separator. In a French locale, %.6f would produce
    // commas and break the lat,lng pair. For example, −4.3215, 15.3125 becomes
    // "-4.321500,15.312500".
    fun coord(p: GeoPoint) = "%.6f,%.6f".format(Locale.US, p.lat, p.lng)
    // Without a destination point, the free-text address is sent instead.
    val d = destination?.let(::coord) ?: destinationText
    // A via point wins over via text. Null or blank text leaves w null, so no waypoints parameter
    // is added.
    val w = via?.let(::coord) ?: viaText?.takeIf { it.isNotBlank() }
    val url = buildString {
        append("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination=")
        // Encoding escapes the comma in coordinates and the spaces or punctuation in free-text
        // addresses.
        append(Uri.encode(d))
        w?.let { append("&waypoints=").append(Uri.encode(it)) }
    }
    // Returns false when startActivity throws, for example when no app handles the link, and true
    // otherwise.
    return runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
}

/** Minutes écoulées depuis [at], jamais négatif. */
fun minutesAgo(at: Long): Int = (((System.currentTimeMillis() - at) / 60_000).toInt()).coerceAtLeast(0)
