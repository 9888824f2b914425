/*
 * Discovery contract: start or stop searching, request access, observe state.
 */
package studio.quarilix

import kotlinx.coroutines.flow.StateFlow

interface NearbyDiscovery {
    val state: StateFlow<NearbyDiscoveryState>
    fun start()
    fun stop()
    suspend fun requestAccess()
}
