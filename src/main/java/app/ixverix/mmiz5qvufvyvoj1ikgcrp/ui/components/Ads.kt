/*
 * Shows sponsored banners as a swipeable pager that advances by itself, with a "Sponsorisé" badge
 * and dot indicators below it. AdBannerCarousel reports the page the pager comes to rest on
 * through onSeen and each tap through onOpen, so the caller handles tracking and navigation.
 * SponsoredTag appears on the banner overlay and can also sit on a plain surface, where it uses
 * other colours. A single pager state drives the rest: the settled page feeds the seen reports,
 * and the current page feeds the dots and the next auto-advance target.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdBanner
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.imageUrl
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Badge with fixed text. When onImage is true it uses translucent black behind white text so it
 * stays readable over a photo. Otherwise it uses the canvas colour with muted text.
 */
@Composable
fun SponsoredTag(modifier: Modifier = Modifier, onImage: Boolean = false) {
    Text(
        "Sponsorisé",
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (onImage) Color.Black.copy(0.45f) else Somba.canvas)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (onImage) Color.White else Somba.muted,
        fontWeight = FontWeight.Bold,
        fontSize = 10.sp,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AdBannerCarousel(
    banners: List<AdBanner>,
    onSeen: (AdBanner) -> Unit,
    onOpen: (AdBanner) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any state is remembered means an empty list draws nothing at all, not even
    // the dot row.
    if (banners.isEmpty()) return
    // The page-count lambda reads banners.size, so the pager follows the list's current length.
    val pager = rememberPagerState { banners.size }
    val haptic = LocalHapticFeedback.current
    // This is keyed on settledPage, so onSeen runs once a swipe or animation comes to rest and not
    // for pages passed mid-scroll. Keying on banners too re-reports the visible page when the list
    // changes. getOrNull covers a list that shrank while settledPage still points past its end.
    LaunchedEffect(pager.settledPage, banners) {
        banners.getOrNull(pager.settledPage)?.let(onSeen)
    }
    // Auto-advance every 5 seconds unless the user is scrolling.
    LaunchedEffect(banners.size) {
        // A single banner never starts the loop. Because the effect is keyed on size, growing from
        // one banner to two restarts it.
        if (banners.size < 2) return@LaunchedEffect
        while (true) {
            delay(5_000)
            // The modulo wraps around: with 3 banners, page 2 goes to (2 + 1) % 3 = 0. A tick that
            // lands during a drag is skipped and the loop waits another 5 seconds. The loop ends
            // when the effect leaves composition.
            if (!pager.isScrollInProgress) pager.animateScrollToPage((pager.currentPage + 1) % banners.size)
        }
    }

    Column(modifier) {
        HorizontalPager(state = pager, pageSpacing = 10.dp, modifier = Modifier.fillMaxWidth()) { index ->
            val banner = banners[index]
            // The same label serves as the accessibility click label and as the visible chip text.
            val label = banner.ctaLabel.ifBlank { "Voir la promo" }
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Somba.greenDark)
                    .clickable(onClickLabel = label) {
                        // The haptic pulse fires before onOpen, so the feedback comes even if
                        // onOpen navigates away.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onOpen(banner)
                    },
            ) {
                // When imageUrl gives null, only the greenDark background and the gradient show
                // behind the text.
                val image = imageUrl(banner.imageUrl)
                if (image != null) {
                    // The description falls back to the advertiser name when the banner text is
                    // blank.
                    AsyncImage(
                        model = image,
                        contentDescription = banner.text.ifBlank { banner.advertiserName },
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // The gradient is transparent over the top 35% and darkens to 72% black at the
                // bottom. It is drawn above the image so the yellow and white text stays legible.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.35f to Color.Transparent, 1f to Color.Black.copy(0.72f))))
                SponsoredTag(Modifier.align(Alignment.TopStart).padding(10.dp), onImage = true)
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column only the width the chip leaves, so long
                    // text ellipsizes instead of pushing the chip out.
                    Column(Modifier.weight(1f)) {
                        Text(banner.advertiserName, color = Somba.yellow, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                        if (banner.text.isNotBlank()) {
                            Text(
                                banner.text,
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The arrow chip appears only when targetStoreId is set. The whole card stays
                    // clickable either way.
                    if (banner.targetStoreId != null) {
                        Spacer(Modifier.width(10.dp))
                        Row(
                            Modifier.clip(CircleShape).background(Somba.yellow).padding(start = 12.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(label, color = Somba.onYellow, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, maxLines = 1)
                            Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(16.dp), tint = Somba.onYellow)
                        }
                    }
                }
            }
        }
        // The dots appear under the same more-than-one condition as auto-advance.
        if (banners.size > 1) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
            ) {
                banners.indices.forEach { index ->
                    val selected = index == pager.currentPage
                    // Dots use currentPage rather than settledPage, so they move during a swipe.
                    // The selected dot animates from 6dp to 18dp wide.
                    val width by animateDpAsState(if (selected) 18.dp else 6.dp, label = "dot-w")
                    val color by animateColorAsState(if (selected) Somba.green else Somba.line, label = "dot-c")
                    Box(Modifier.height(6.dp).width(width).clip(CircleShape).background(color))
                }
            }
        }
    }
}
