package studio.quarilix

internal class RequestNearbyAccessAction(private val nearby: NearbyDiscovery) {
  /**
   * Only asks for access; no result is read here.
   */
  suspend fun run() {
    nearby.requestAccess()
  }
}
