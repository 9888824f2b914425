/*
 * Forwards a nearby-access request to the given discovery object.
 */
package studio.quarilix

internal suspend fun requestNearbyAccess(nearby: NearbyDiscovery) {
    nearby.requestAccess()
}
