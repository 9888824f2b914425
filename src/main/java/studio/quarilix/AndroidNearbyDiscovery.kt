/*
 * Finds nearby peers advertising the service over DNS-SD with NsdManager and publishes
 * availability, device names and PIN-capable peers as a StateFlow. start checks foreground,
 * permission, Wi-Fi and NsdManager, then registers one discovery listener. Found services are
 * queued and resolved one at a time. Resolved services with the pin attribute, a private IPv4 host
 * and a valid port become peers. Every callback is posted to the main executor and dropped unless
 * its listener is still active, so stop, which clears active, cuts off all stale callbacks.
 */
package studio.quarilix

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ext.SdkExtensions
import androidx.activity.ComponentActivity
import java.net.Inet4Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal const val QUARILIX_SERVICE_TYPE = "_quarilix._tcp."

internal class AndroidNearbyDiscovery(
  private val activity: ComponentActivity,
  private val foreground: () -> Boolean,
  private val hasLocalNetworkPermission: () -> Boolean,
  private val hasWifi: () -> Boolean,
  private val requestLocalNetworkPermission: suspend () -> Boolean,
  private val activeSession: () -> String?,
) : NearbyDiscovery {
  /**
   * Each publish replaces the whole state, so publishing an availability also clears the device
   * names and peers.
   */
  private val mutableState = MutableStateFlow(NearbyDiscoveryState())
  override val state: StateFlow<NearbyDiscoveryState> = mutableState.asStateFlow()

  private val nsd = activity.getSystemService(NsdManager::class.java)
  private val wifi =
    activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
  private var multicast: WifiManager.MulticastLock? = null
  /**
   * dispatch compares against this reference to tell live callbacks from those of an earlier
   * discovery.
   */
  private var active: NsdManager.DiscoveryListener? = null

  override suspend fun requestAccess() {
    if (requestLocalNetworkPermission()) start() else publish(NearbyAvailability.PermissionRequired)
  }

  override fun start() {
    // Stopping first leaves at most one discovery running; when a check below fails, the Idle
    // state from stop is then overwritten.
    stop()
    if (!foreground()) return
    if (!hasLocalNetworkPermission()) {
      publish(NearbyAvailability.PermissionRequired)
      return
    }
    if (!hasWifi()) {
      publish(NearbyAvailability.WiFiRequired)
      return
    }
    val manager = nsd
    if (manager == null) {
      publish(NearbyAvailability.Unavailable)
      return
    }

    // Keys pair the service name with its network, which is always null below Tiramisu. names
    // holds every found service, peers only qualifying resolved ones, and pending those still
    // awaiting resolution.
    val names = linkedMapOf<Pair<String, Network?>, String>()
    val peers = linkedMapOf<Pair<String, Network?>, NearbyPinPeer>()
    val pending = linkedMapOf<Pair<String, Network?>, NsdServiceInfo>()
    var resolving = false

    val listener = object : NsdManager.DiscoveryListener {
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
        dispatch {
          stop()
          publish(
            if (hasLocalNetworkPermission()) NearbyAvailability.Unavailable
            else NearbyAvailability.PermissionRequired,
          )
        }

      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) =
        dispatch { stop() }

      override fun onDiscoveryStarted(serviceType: String) = Unit

      override fun onDiscoveryStopped(serviceType: String) = dispatch { stop() }

      override fun onServiceFound(serviceInfo: NsdServiceInfo) = dispatch {
        // Control characters are dropped, whitespace is trimmed and the length is capped at 63, so
        // "  Desk\n" becomes "Desk".
        val name = serviceInfo.serviceName
          .filterNot(Char::isISOControl)
          .trim()
          .take(63)
        if (name.isBlank()) return@dispatch
        val id = key(serviceInfo)
        // A repeat sighting only refreshes the name; only a key's first sighting queues a
        // resolution.
        if (names.put(id, name) == null) {
          pending[id] = serviceInfo
          resolveNext()
        }
        updateDevices()
      }

      override fun onServiceLost(serviceInfo: NsdServiceInfo) = dispatch {
        val id = key(serviceInfo)
        // A lost service without a network drops every entry with the same name.
        names.keys.filter { it == id || (id.second == null && it.first == id.first) }
          .forEach {
            names.remove(it)
            peers.remove(it)
            pending.remove(it)
          }
        updateDevices()
      }

      private fun resolveNext() {
        // Resolutions run one at a time; finish or a failed call clears the flag and pulls the
        // next entry.
        if (resolving) return
        val next = pending.entries.firstOrNull() ?: return
        val id = next.key
        val service = next.value
        // Removed before resolving so that a failing service is not retried in a loop.
        pending.remove(id)
        resolving = true
        val listener =
          object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
              dispatch { finish() }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) = dispatch {
              val name = names[id]
              val serviceId = serviceInfo.attributes["sid"]?.decodeToString()
              val pin = serviceInfo.attributes["pin"]?.decodeToString() == "1"
              @Suppress("DEPRECATION")
              val addresses =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) serviceInfo.hostAddresses
                else listOfNotNull(serviceInfo.host)
              // The first address that isPrivateIpv4 accepts wins, judged by its first two octets.
              // Masking with 0xff turns signed bytes such as -64 into 192.
              val host =
                addresses.filterIsInstance<Inet4Address>().firstOrNull {
                  val octets = it.address.map { byte -> byte.toInt() and 0xff }
                  isPrivateIpv4(octets[0], octets[1])
                }?.hostAddress
              // A service whose sid matches the active session is skipped, while a missing sid is
              // allowed.
              if (
                name != null &&
                  pin &&
                  (serviceId == null || serviceId != activeSession()) &&
                  host != null &&
                  serviceInfo.port in 1..65535
              ) {
                peers[id] = NearbyPinPeer(name, host, serviceInfo.port)
              }
              updateDevices()
              finish()
            }

            private fun finish() {
              resolving = false
              resolveNext()
            }
          }
        // A synchronous failure skips this service and moves on to the next queued one.
        try {
          @Suppress("DEPRECATION") manager.resolveService(service, listener)
        } catch (_: RuntimeException) {
          resolving = false
          resolveNext()
        }
      }

      private fun updateDevices() {
        // Duplicate names on different networks appear once, sorted; peers are deduplicated by
        // equality and sorted by name.
        mutableState.value =
          NearbyDiscoveryState(
            availability = NearbyAvailability.Searching,
            deviceNames = names.values.distinct().sorted(),
            pinPeers = peers.values.distinct().sortedBy { it.name },
          )
      }

      private fun dispatch(action: () -> Unit) =
        activity.mainExecutor.execute { if (active === this) action() }
    }

    // Set before discovery begins so that callbacks arriving early pass the check in dispatch.
    active = listener
    publish(NearbyAvailability.Searching)
    try {
      acquireMulticastIfNeeded()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On Tiramisu and later, discovery is limited to Wi-Fi or Ethernet networks that are not
        // VPNs.
        manager.discoverServices(
          QUARILIX_SERVICE_TYPE,
          NsdManager.PROTOCOL_DNS_SD,
          NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build(),
          activity.mainExecutor,
          listener,
        )
      } else {
        @Suppress("DEPRECATION")
        manager.discoverServices(QUARILIX_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
      }
    } catch (_: RuntimeException) {
      stop()
      publish(
        if (hasLocalNetworkPermission()) NearbyAvailability.Unavailable
        else NearbyAvailability.PermissionRequired,
      )
    }
  }

  override fun stop() {
    val current = active
    active = null
    // active is cleared first, so the listener's own onDiscoveryStopped callback is ignored rather
    // than calling stop again.
    current?.let { listener -> runCatching { nsd?.stopServiceDiscovery(listener) } }
    multicast?.takeIf { it.isHeld }?.release()
    multicast = null
    publish(NearbyAvailability.Idle)
  }

  private fun acquireMulticastIfNeeded() {
    // Taken below Tiramisu, or when the Tiramisu extension version is below 7. Because the lock is
    // not reference-counted, one release frees it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) < 7) {
      multicast = wifi?.createMulticastLock("quarilix-nearby")?.apply {
        setReferenceCounted(false)
        acquire()
      }
    }
  }

  private fun key(info: NsdServiceInfo): Pair<String, Network?> {
    return info.serviceName to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) info.network else null
  }

  private fun publish(availability: NearbyAvailability) {
    mutableState.value = NearbyDiscoveryState(availability = availability)
  }
}
