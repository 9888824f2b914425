/*
 * States the nearby discovery can be in, from idle to unavailable.
 */
package studio.quarilix

enum class NearbyAvailability {
    Idle,
    Searching,
    PermissionRequired,
    WiFiRequired,
    Unavailable,
}
