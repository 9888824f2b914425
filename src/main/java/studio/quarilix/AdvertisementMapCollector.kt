package studio.quarilix

import kotlinx.coroutines.flow.FlowCollector

internal class AdvertisementMapCollector(
    private val downstream: FlowCollector<SocketLocalNetworkTransfer.ReceiverAdvertisement?>,
    private val platform: AndroidTransferPlatform,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Reads the advertisement at emission time, so it reflects the latest state.
        downstream.emit(platform.socketTransfer.advertisement)
    }
}
