/*
 * Adapts the transfer platform to an Android activity. Each picker or permission request is turned
 * into a suspending call: the caller's continuation is stored in a pending field, and the
 * registered activity-result callback clears that field and resumes it. Chosen or shared content
 * URIs are copied into a new folder under no-backup storage, so later code works with plain file
 * paths. A lifecycle observer keeps a foreground flag that the socket transfer and nearby
 * discovery read. Changes to the receiver advertisement are mirrored into one DNS-SD registration
 * on a non-VPN Wi-Fi or Ethernet network with a private IPv4 address.
 */
package studio.quarilix

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.PersistableBundle
import android.os.Process
import android.provider.OpenableColumns

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Must be constructed before the activity reaches STARTED, because registerForActivityResult
 * throws once the lifecycle is at least STARTED.
 */
class AndroidTransferPlatform(
    private val activity: ComponentActivity,
    override val relayOrigin: String,
) : TransferPlatform {
    private val resolver = activity.contentResolver
    /**
     * Parent of the "local-inbox" receive folder and the "selected" staging folders.
     */
    private val directory = File(activity.noBackupFilesDir, "Quarilix")
    private val preview = AndroidFilePreview(activity)
    internal val socketTransfer = SocketLocalNetworkTransfer(
        receiveDir = File(directory, "local-inbox"),
        foreground = { foreground },
        activeNetwork = ::activeLocalNetwork,
    )
    override val localNetwork: LocalNetworkTransfer = socketTransfer
    /**
     * hasWifi calls findLocalWifi on every check. activeSession yields null whenever the socket
     * transfer is not advertising.
     */
    override val nearbyDiscovery: NearbyDiscovery = AndroidNearbyDiscovery(
        activity = activity,
        foreground = { foreground },
        hasLocalNetworkPermission = ::hasLocalNetworkPermission,
        hasWifi = { findLocalWifi() != null },
        requestLocalNetworkPermission = ::requestLocalNetworkPermission,
        activeSession = { socketTransfer.advertisement?.sessionId },
    )
    private val nsd = activity.getSystemService(NsdManager::class.java)
    /**
     * Listener of the current NSD registration, or null when none is recorded; it is the handle
     * needed to unregister.
     */
    private var advertisement: NsdManager.RegistrationListener? = null
    /**
     * Only one of pendingOpen and pendingSave can be set, because both dialogs check both fields
     * before launching.
     */
    private var pendingOpen: CancellableContinuation<List<Uri>>? = null
    private var pendingSave: CancellableContinuation<Uri?>? = null
    private var pendingLocalPermission: CancellableContinuation<Boolean>? = null
    @Volatile
    private var foreground = false

    private val localPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingLocalPermission
        // Cleared before resuming, so a request started by the resumed coroutine does not find a
        // stale continuation and the callback cannot resume it twice.
        pendingLocalPermission = null
        pending?.resume(granted)
    }

    init {
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                foreground = true
            }

            override fun onStop(owner: LifecycleOwner) {
                foreground = false
                nearbyDiscovery.stop()
                // Launching a picker stops the activity, so receiving is kept alive while a file
                // dialog is pending.
                if (pendingOpen == null && pendingSave == null) stopLocalReceiving()
            }
        })
        activity.lifecycleScope.launch {
            // Each inbox change re-reads the advertisement, and distinctUntilChanged re-registers
            // NSD only when the value differs from the previous one. Collection ends with the
            // activity's lifecycleScope.
            socketTransfer.inboxVersion.map { socketTransfer.advertisement }
                .distinctUntilChanged()
                .collect(::advertise)
        }
    }

    private val open = activity.registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        val pending = pendingOpen
        pendingOpen = null
        pending?.resume(uris)
    }
    private val save = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val pending = pendingSave
        pendingSave = null
        pending?.resume(uri)
    }

    override val kind = "android"
    override val workDirectory = directory.absolutePath
    override val cableDirectory: String? = null

    override fun stopLocalReceiving() {
        // The advertisement is withdrawn explicitly here, because the inbox flow may not emit
        // after the transfer stops.
        socketTransfer.stop()
        advertise(null)
    }

    /**
     * Always unregisters the previous service first, so a null receiver just withdraws it. From
     * API 33 the service is bound to the local Wi-Fi network; if none is found, it returns with
     * nothing registered.
     */
    internal fun advertise(receiver: SocketLocalNetworkTransfer.ReceiverAdvertisement?) {
        val nsd = nsd ?: return
        // unregisterService throws when the listener is not registered, for example after a
        // registration that failed asynchronously.
        advertisement?.let { runCatching { nsd.unregisterService(it) } }
        advertisement = null
        receiver ?: return
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (findLocalWifi() ?: return).first
        } else null
        val service = NsdServiceInfo().apply {
            // Keeps ASCII letters, digits, spaces and hyphens (&& binds tighter than ||). For
            // example, a model "Pixel 8 Pro" gives "Quarilix Pixel 8 Pro", and a model with no
            // kept characters gives "Quarilix Android". The model part is capped at 40 characters.
            serviceName = "Quarilix " + Build.MODEL.filter {
                it.isLetterOrDigit() && it.code < 128 || it in " -"
            }.trim().take(40).ifBlank { "Android" }
            serviceType = QUARILIX_SERVICE_TYPE
            port = receiver.port
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.network = network
            // TXT record: sid always carries the session id, and pin is present, as "1", only when
            // a PIN is available.
            setAttribute("sid", receiver.sessionId)
            if (receiver.pinAvailable) setAttribute("pin", "1")
        }
        // The callbacks ignore results. The object serves only as the unregister handle.
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(service: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(service: NsdServiceInfo, error: Int) = Unit
            override fun onServiceUnregistered(service: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(service: NsdServiceInfo, error: Int) = Unit
        }
        // Only a synchronous throw stops the listener from being recorded. An asynchronous failure
        // still leaves it stored, which is why unregistering is wrapped in runCatching.
        if (runCatching { nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener) }.isSuccess) {
            advertisement = listener
        }
    }

    override suspend fun thumbnail(file: TransferFile): ByteArray? = preview.thumbnail(file)

    override suspend fun openFile(file: TransferFile) = preview.open(file)

    override suspend fun selectFiles(): List<TransferFile> {
        // The pending fields and launcher are only touched on the main thread; Main.immediate
        // avoids a redispatch when the caller is already there.
        val selected = withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine<List<Uri>> { continuation ->
                check(pendingOpen == null && pendingSave == null) { "Close the current file dialog first." }
                pendingOpen = continuation
                try {
                    open.launch(arrayOf("*/*"))
                } catch (error: Exception) {
                    // Clears the slot so a failed launch does not block later dialogs.
                    pendingOpen = null
                    continuation.resumeWithException(error)
                }
            }
        }
        // A dismissed picker gives an empty list, which stage returns unchanged.
        return stage(selected)
    }

    suspend fun prepareSharedFiles(uris: List<Uri>): List<TransferFile> {
        // All URIs are validated before any copy, so one unreadable URI rejects the whole share.
        require(uris.isNotEmpty()) { "Share a file or photo to Quarilix." }
        uris.forEach { uri ->
            val readable = uri.scheme == ContentResolver.SCHEME_CONTENT
                && uri.authority != null
                && uri.authority != "${activity.packageName}.previews"
                && activity.checkUriPermission(
                    uri,
                    Process.myPid(),
                    Process.myUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                ) == PackageManager.PERMISSION_GRANTED
            check(readable) { "Some shared files are unavailable. Choose them again in the source app." }
        }
        return stage(uris)
    }

    private suspend fun stage(selection: List<Uri>): List<TransferFile> {
        if (selection.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            // Each call stages into its own selected/<uuid> folder, so separate selections never
            // share files.
            val staged = File(File(directory, "selected"), UUID.randomUUID().toString())
            if (!staged.mkdirs()) throw IOException("Could not prepare selected files.")
            try {
                selection.mapIndexed { index, source ->
                    currentCoroutineContext().ensureActive()
                    // Example: a display name "photos/cat.jpg" becomes "cat.jpg"; control
                    // characters are dropped; a missing or blank name at index 2 becomes "File 3".
                    val name = resolver.query(
                        source,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }.orEmpty()
                        .substringAfterLast('/').substringAfterLast('\\')
                        .filter { it.code >= 32 && it.code != 127 }
                        .ifBlank { "File ${index + 1}" }
                    // Copies are named by index, so the display name never shapes the path, and
                    // duplicate names cannot collide.
                    val copy = File(staged, index.toString())
                    (resolver.openInputStream(source) ?: throw IOException("Could not read $name.")).use { input ->
                        copy.outputStream().use { output -> copyBytes(input, output) }
                    }
                    TransferFile(name, copy.absolutePath)
                }
            } catch (error: Exception) {
                // On any failure, including cancellation, the partly filled staging folder is
                // removed before rethrowing.
                staged.deleteRecursively()
                throw error
            }
        }
    }

    /** Copies [file] to a destination the user picks; returns false when the picker is dismissed. */
    override suspend fun saveFile(file: TransferFile): Boolean {
        // Uses the same single-dialog guard as selectFiles. A null Uri means the picker was
        // dismissed, so the method returns false.
        val destination = withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine<Uri?> { continuation ->
                check(pendingOpen == null && pendingSave == null) { "Close the current file dialog first." }
                pendingSave = continuation
                try {
                    save.launch(file.name)
                } catch (error: Exception) {
                    pendingSave = null
                    continuation.resumeWithException(error)
                }
            }
        } ?: return false
        // Mode "wt" truncates the destination, so overwriting a longer file leaves no old trailing
        // bytes.
        withContext(Dispatchers.IO) {
            (resolver.openOutputStream(destination, "wt")
                ?: throw IOException("Could not open the selected destination.")).use { output ->
                File(file.path).inputStream().use { input -> copyBytes(input, output) }
            }
        }
        return true
    }

    override fun copy(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Quarilix", text).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later, EXTRA_IS_SENSITIVE asks the system to hide the copied text
                // in clipboard previews.
                description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
        }
        clipboard.setPrimaryClip(clip)
    }

    internal fun hasLocalNetworkPermission(): Boolean =
        Build.VERSION.SDK_INT < 37
            || activity.checkSelfPermission(ACCESS_LOCAL_NETWORK) == PackageManager.PERMISSION_GRANTED

    internal suspend fun requestLocalNetworkPermission(): Boolean {
        if (hasLocalNetworkPermission()) return true
        return withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { continuation ->
                if (pendingLocalPermission != null) continuation.resume(false)
                else {
                    pendingLocalPermission = continuation
                    try {
                        localPermission.launch(ACCESS_LOCAL_NETWORK)
                    } catch (error: Exception) {
                        pendingLocalPermission = null
                        continuation.resumeWithException(error)
                    }
                }
            }
        }
    }

    internal suspend fun activeLocalNetwork(): SocketLocalNetworkTransfer.NetworkEndpoint {
        // A denied or refused request surfaces as an IllegalStateException carrying this guidance.
        check(requestLocalNetworkPermission()) {
            "Allow Local network access for Quarilix in Android settings to use Same Wi-Fi."
        }
        val (network, address) = findLocalWifi() ?:
            throw IOException("Connect both devices to the same Wi-Fi network, then try again.")
        // The network's socketFactory binds sockets to that Wi-Fi or Ethernet network rather than
        // to the default route.
        return SocketLocalNetworkTransfer.NetworkEndpoint(address, network.socketFactory)
    }

    /** Finds a Wi-Fi or Ethernet network (not VPN) with a private IPv4 address, preferring the active one. */
    private fun findLocalWifi(): Pair<Network, Inet4Address>? {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java) ?: return null
        val active = connectivity.activeNetwork
        // The active network is tried first, then the rest in the order the system lists them.
        val candidates = listOfNotNull(active) + connectivity.allNetworks.filterNot { it == active }
        for (network in candidates) {
            val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) continue
            val address = connectivity.getLinkProperties(network)?.linkAddresses
                ?.mapNotNull { it.address as? Inet4Address }
                ?.firstOrNull { address ->
                    val octets = address.address
                    // Java bytes are signed, so masking with 0xff turns an octet such as -64 into
                    // 192 before the range test.
                    isPrivateIpv4(octets[0].toInt() and 0xff, octets[1].toInt() and 0xff)
                }
            // The first candidate network with a qualifying address wins.
            if (address != null) return network to address
        }
        return null
    }

    @Throws(IOException::class)
    private suspend fun copyBytes(input: InputStream, output: OutputStream) {
        // 256 KiB per read (262144 bytes).
        val buffer = ByteArray(256 * 1024)
        while (true) {
            // Cancellation is noticed between chunks; a read already blocked is not interrupted.
            currentCoroutineContext().ensureActive()
            val count = input.read(buffer)
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
            // loop always progresses.
            if (count < 0) break
            output.write(buffer, 0, count)
        }
    }

    private companion object {
        /**
         * Runtime permission name used both for checkSelfPermission and for the request launcher.
         */
        const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
    }
}
