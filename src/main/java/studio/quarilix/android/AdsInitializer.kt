/*
 * Begins Mobile Ads SDK initialization on the first start call, ignoring later calls, and sets a
 * Compose-observable ready flag when the SDK's completion callback fires.
 */
package studio.quarilix.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.MobileAds

internal object AdsInitializer {
  var ready by mutableStateOf(false)
    private set

  private var started = false

  fun start(context: Context) {
    if (started) return
    started = true
    MobileAds.initialize(context) { ready = true }
  }
}
