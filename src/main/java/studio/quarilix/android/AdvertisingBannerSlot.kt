/*
 * Shows an anchored adaptive banner ad sized to the surrounding box's maximum width, keeping the
 * frame at zero height and the view hidden until an ad arrives. A listener on the ad view writes
 * the loaded height into Compose state, and the height modifier reads it back to grow or collapse
 * the frame.
 */
package studio.quarilix.android

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal val advertisingPrivacyChoices: @Composable RowScope.() -> Unit = { Text("Advertising privacy choices") }

internal val bannerSlotContent: @Composable BoxWithConstraintsScope.() -> Unit = {
    val widthDp = maxWidth.value.toInt()
    if (widthDp > 0) {
        // A new width recreates the banner and its height state.
        key(widthDp) {
            // Start collapsed; we grow the frame once the ad reports its real height.
            val adHeight = remember { mutableStateOf(0.dp) }
            // The factory runs once per width key, so the ad size and load request are fixed for
            // that width; later recompositions only reapply the height modifier.
            AndroidView(
                factory = { context ->
                    val adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(context, widthDp)
                    AdView(context).apply {
                        setAdSize(adSize)
                        adUnitId = BuildConfig.ADMOB_BANNER_ID
                        // The view stays hidden until an ad loads so an empty ad space is never
                        // shown.
                        visibility = View.INVISIBLE
                        adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                visibility = View.VISIBLE
                                // The height comes from the adaptive size chosen for this width,
                                // and setting it triggers recomposition to expand the frame.
                                adHeight.value = adSize.height.dp
                            }

                            // A failed load hides the view again and collapses the frame to zero
                            // height, leaving no gap in the layout.
                            override fun onAdFailedToLoad(error: LoadAdError) {
                                visibility = View.INVISIBLE
                                adHeight.value = 0.dp
                            }
                        }
                        // Loading starts inside the factory, so each new width key issues exactly
                        // one request.
                        loadAd(nonPersonalizedAdRequest())
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(adHeight.value),
                onRelease = { view -> view.destroy() },
            )
        }
    }
}
