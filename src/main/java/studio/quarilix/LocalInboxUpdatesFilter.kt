package studio.quarilix

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalInboxUpdatesFilter(
    private val flow: Flow<Long>,
    private val service: QuarilixService,
    private val code: String,
    private val transfer: LocalNetworkTransfer
) : Flow<Long> {
    /**
     * Each collection wraps the given collector, so every value from flow is checked again.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LocalInboxUpdatesFilterCollector(collector, service, code, transfer))
    }
}
