package studio.quarilix

import androidx.compose.runtime.DisposableEffectResult

class BrowsingDisposable(
    private val browsing: Boolean,
    private val nearby: NearbyDiscovery?,
) : DisposableEffectResult {
    /**
     * Stops discovery only if this effect was browsing; a null nearby is skipped.
     */
    override fun dispose() {
        if (browsing) nearby?.stop()
    }
}
