/*
 * Renders the nearby-device discovery section: a heading, a status row with an animated radar, an
 * optional permission or retry button, and one button per discovered device name. NearbyRadar only
 * reads NearbyDiscoveryState and passes every user action back through its three callbacks; its
 * sole local state is a short-lived first-search flag. RadarPulse draws fixed concentric rings
 * and, only while active, one ring that grows and fades on a repeating 2.6-second cycle. Its
 * prominent variant adds larger rings, a glow and a gradient badge.
 */
package studio.quarilix

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun NearbyRadar(
    discovery: NearbyDiscoveryState,
    enabled: Boolean,
    onDevice: (String) -> Unit,
    onEnable: () -> Unit,
    onRetry: () -> Unit,
) {
    val availability = discovery.availability
    val searching = availability == NearbyAvailability.Searching
    // Keyed on searching, so the flag is rebuilt whenever searching flips, starting true only on
    // entry into Searching.
    val firstSearch = remember(searching) { mutableStateOf(searching) }
    // Restarts on each change of searching. After 2.5 s of unbroken searching it clears the flag,
    // so an empty list's title moves from "Looking for receivers" to "No nearby receivers yet". If
    // searching ends first, the coroutine is cancelled before the flag changes.
    LaunchedEffect(searching) {
        if (searching) {
            delay(2_500)
            firstSearch.value = false
        }
    }

    Text("Nearby devices", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BlueWash, RoundedCornerShape(15.dp))
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .testTag("quarilixNearbyRadar"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadarPulse(active = searching)
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            // Used as an expression, so the when must cover every NearbyAvailability value; adding
            // a value needs a title and body here.
            val (title, body) = when (availability) {
                NearbyAvailability.Searching -> {
                    // Once any name is known, the selection prompt shows whatever the first-search
                    // flag says.
                    if (discovery.deviceNames.isEmpty()) {
                        (if (firstSearch.value) "Looking for receivers" else "No nearby receivers yet") to
                            "Open Receive in Quarilix on a device on this Wi-Fi network."
                    } else {
                        "Select a receiver" to "Confirm it with the QR or pairing code shown on that device."
                    }
                }
                NearbyAvailability.PermissionRequired ->
                    "Local network access needed" to
                        "Allow access to see nearby receivers. You can change it in Android Settings."
                NearbyAvailability.WiFiRequired ->
                    "Join a Wi-Fi network" to
                        "Connect both devices to the same Wi-Fi network, then try again."
                NearbyAvailability.Unavailable ->
                    "Nearby discovery unavailable" to
                        "Try discovery again or use the receiver’s QR or pairing code."
                NearbyAvailability.Idle -> "Waiting to search" to "Nearby devices appear when discovery starts."
            }
            Text(title, color = Ink, fontWeight = FontWeight.SemiBold)
            Text(body, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Only PermissionRequired calls onEnable, while WiFiRequired and Unavailable share onRetry.
    // Searching and Idle get no action button.
    when (availability) {
        NearbyAvailability.PermissionRequired -> {
            ActionButton(label = "Allow local network access", enabled = enabled, filled = false, onClick = onEnable)
        }
        NearbyAvailability.WiFiRequired, NearbyAvailability.Unavailable -> {
            ActionButton(label = "Retry discovery", enabled = enabled, filled = false, onClick = onRetry)
        }
        else -> {}
    }
    // Buttons follow the order of deviceNames and appear under any availability. Each returns its
    // own name through onDevice, so equal names give indistinguishable buttons.
    for (deviceName in discovery.deviceNames) {
        ActionButton(
            label = deviceName,
            symbol = Symbol.Link,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            filled = false,
            onClick = { onDevice(deviceName) },
        )
    }
}

@Composable
internal fun RadarPulse(active: Boolean, modifier: Modifier = Modifier, prominent: Boolean = false) {
    // While inactive no transition is created and phase stays null, which later suppresses the
    // moving ring.
    val phase = if (active) {
        rememberInfiniteTransition(label = "Nearby radar").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 2_600, easing = LinearEasing)),
            label = "Nearby pulse",
        )
    } else {
        null
    }
    // A prominent radar keeps the cobalt tint even when not searching.
    val tint = if (active || prominent) Cobalt else Muted
    Box(modifier = modifier.size(76.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val radius = if (prominent) {
                // In the 76 dp box the width term gives 22.8 dp, well under the 97.2 dp cap, so
                // the cap binds only on much wider canvases.
                minOf(97.2.dp.toPx(), size.width * 0.30f)
            } else {
                // In a 76 dp box this gives about 35.7 dp, just inside the edge so the outer
                // stroke is not clipped.
                size.minDimension * 0.47f
            }
            val center = center.copy(y = size.height * if (prominent) 0.51f else 0.50f)
            if (prominent) {
                // The glow spans 1.68 radii, about 38.3 dp for a 22.8 dp radius, fading from
                // BlueWash to transparent.
                val glowRadius = radius * 1.68f
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(BlueWash, Color.Transparent),
                        center = center,
                        radius = glowRadius,
                    ),
                    radius = glowRadius,
                    center = center,
                )
            }
            // The outer ring always sits at the full radius; the prominent variant spaces its
            // inner rings at 40% and 70%.
            val fractions = if (prominent) listOf(0.40f, 0.70f, 1.0f) else listOf(1.0f / 3f, 2.0f / 3f, 1.0f)
            for (fraction in fractions) {
                drawCircle(
                    color = tint.copy(alpha = 0.14f),
                    radius = radius * fraction,
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
            val pulse = phase?.value
            if (pulse != null) {
                // The 0.42 offset starts the pulse part-way out. At pulse 0, progress is 0.42,
                // giving radius 0.37 + 0.42 × 0.63 ≈ 0.63 of the base and alpha 0.58 × 0.28 ≈
                // 0.16. At pulse 0.58 it wraps to the smallest, brightest ring: radius 0.37 and
                // alpha 0.28.
                val progress = (pulse + 0.42f) % 1.0f
                drawCircle(
                    color = tint.copy(alpha = (1.0f - progress) * 0.28f),
                    radius = radius * (0.37f + progress * 0.63f),
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
        // The prominent form draws a 50 dp gradient badge with a white glyph; otherwise a bare 20
        // dp glyph in the ring tint is shown.
        if (prominent) {
            Box(
                modifier = Modifier
                    .offset(y = 2.5.dp)
                    .size(50.dp)
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFF3D63FE), Color(0xFF1C44DC))),
                        RoundedCornerShape(19.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Glyph(Symbol.Radio, Modifier.size(23.dp), Color.White)
            }
        } else {
            Glyph(Symbol.Wireless, Modifier.size(20.dp), tint)
        }
    }
}
