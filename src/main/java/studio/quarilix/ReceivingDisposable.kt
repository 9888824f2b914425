package studio.quarilix

import androidx.compose.runtime.DisposableEffectResult

class ReceivingDisposable(
    private val receiving: Boolean,
    private val platform: TransferPlatform,
) : DisposableEffectResult {
    /**
     * Stops local receiving only when this effect had started it.
     */
    override fun dispose() {
        if (receiving) platform.stopLocalReceiving()
    }
}
