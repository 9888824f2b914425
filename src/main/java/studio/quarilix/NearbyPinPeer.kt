/*
 * A peer offering PIN pairing, reachable at an address and port.
 */
package studio.quarilix

data class NearbyPinPeer(
    val name: String,
    val address: String,
    val port: Int,
)
