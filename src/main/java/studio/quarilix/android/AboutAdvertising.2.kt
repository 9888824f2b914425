package studio.quarilix.android

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

private val AdPrivacyRowTitle: @Composable RowScope.() -> Unit = {
  Text(
    text = "Advertising privacy choices",
  )
}

private val AdBannerSlot: @Composable BoxWithConstraintsScope.() -> Unit = {
  // Size the ad to this slot's width, and the slot to the ad's actual height.
  val widthDp = maxWidth.value.toInt()
  if (widthDp > 0) {
    // A new width creates a new ad view sized for it.
    key(widthDp) {
      // Starts at zero so the slot takes no space until an ad loads; since it sits inside key, it
      // resets for each new width.
      var bannerHeight by remember { mutableStateOf(0.dp) }
      AndroidView(
        factory = { context ->
          val adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(context, widthDp)
          AdView(context).apply {
            // The size and listener must be set before loadAd below, or the request goes out
            // without them.
            setAdSize(adSize)
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            // Hidden until the creative loads.
            visibility = View.INVISIBLE
            adListener =
              object : AdListener() {
                override fun onAdLoaded() {
                  visibility = View.VISIBLE
                  // Height comes from the same adaptive size requested for widthDp, so the slot
                  // matches what the ad was sized for.
                  bannerHeight = adSize.height.dp
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                  visibility = View.INVISIBLE
                  // A failure after an earlier success collapses the slot back to zero height.
                  bannerHeight = 0.dp
                }
              }
            // Serve only non-personalized ads.
            loadAd(nonPersonalizedAdRequest())
          }
        },
        // Destroy the View on release to free its resources.
        onRelease = AdView::destroy,
        modifier = Modifier.fillMaxWidth().height(bannerHeight),
      )
    }
  }
}
