package studio.quarilix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

// Passes an update on only while the code is still the latest wireless one and it has received files.
internal class LocalInboxUpdatesFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val service: QuarilixService,
    private val code: String,
    private val transfer: LocalNetworkTransfer
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Both checks run on Dispatchers.Default for each value; emitting stays in the collector's
        // own context, and failing values are dropped.
        val hasPendingLan = withContext(Dispatchers.Default) {
            service.load("latest-wireless") == code && transfer.received(code).isNotEmpty()
        }
        if (hasPendingLan) downstream.emit(value)
    }
}
