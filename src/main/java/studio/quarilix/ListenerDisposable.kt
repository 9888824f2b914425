package studio.quarilix

import androidx.compose.runtime.DisposableEffectResult

// Cancels the PIN connection and stops local receiving on dispose if the listener was kept.
class ListenerDisposable(
    private val keepListener: Boolean,
    private val transfer: TransferScreenState,
    private val network: LocalNetworkTransfer,
    private val platform: TransferPlatform,
) : DisposableEffectResult {
    override fun dispose() {
        // keepListener is fixed at construction; when false, dispose does nothing at all.
        if (keepListener) {
            transfer.cancelPinConnection(network)
            platform.stopLocalReceiving()
        }
    }
}
