package studio.quarilix

import androidx.compose.runtime.DisposableEffectResult

// Stops nearby discovery on dispose if it was browsing.
class NearbyDisposable(
    private val browsing: Boolean,
    private val nearby: NearbyDiscovery?,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses browsing as captured at construction; nearby may be null.
        if (browsing) nearby?.stop()
    }
}
