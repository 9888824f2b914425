package studio.quarilix

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each inbox version to the current advertisement. The version value itself is not used.
 */
internal class AdvertisementFlow(
    private val source: Flow<Long>,
    private val platform: AndroidTransferPlatform,
) : Flow<SocketLocalNetworkTransfer.ReceiverAdvertisement?> {
    override suspend fun collect(
        collector: FlowCollector<SocketLocalNetworkTransfer.ReceiverAdvertisement?>,
    ) {
        source.collect(AdvertisementMapCollector(collector, platform))
    }
}
