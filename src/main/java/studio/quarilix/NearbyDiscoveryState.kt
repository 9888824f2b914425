/*
 * Snapshot of discovery status, found device names and PIN-capable peers.
 */
package studio.quarilix

data class NearbyDiscoveryState(
    val availability: NearbyAvailability = NearbyAvailability.Idle,
    val deviceNames: List<String> = emptyList(),
    val pinPeers: List<NearbyPinPeer> = emptyList(),
)
