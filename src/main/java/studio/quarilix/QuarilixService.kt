/*
 * Creates and parses pairing codes in three forms: cable codes ("OW1C.key"), relay codes
 * ("OW1W.room.token.key") and local-network codes recognised by LocalPairingCode. It then moves
 * files by sealing and opening CablePackage packages, either into a directory the user copies,
 * through the relay, or over the local network. Each invite is stored as a small file under the
 * work directory's "pairing" folder, and send and receive compare codes against it. This stops a
 * device from sending to its own code and lets it open only codes it created. The outgoing map
 * keeps sealed packages between send attempts, and a mutex serialises local-network receives.
 */
package studio.quarilix

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileMetadata
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Room identifiers in relay codes: 16 to 64 letters, digits, underscores or hyphens.
 */
val identifierPattern = Regex("[A-Za-z0-9_-]{16,64}")
/**
 * Exactly 43 such characters, used for the relay room token and for the stored installation id.
 */
internal val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
const val QUARILIX_DOWNLOAD = "https://download-host.example/quarilix/"
const val PAIRING_PREFIX = "https://download-host.example/quarilix/#pair="
private const val APP_PAIRING_PREFIX = "quarilix://pair#"

/**
 * Trims the input and strips at most one known prefix, checking the web prefix first. A pasted
 * link and a bare code therefore yield the same value for parsing and for comparison with stored
 * invites.
 */
fun pairingValue(input: String): String = input.trim().let { text ->
    when {
        text.startsWith(PAIRING_PREFIX) -> text.removePrefix(PAIRING_PREFIX)
        else -> text.removePrefix(APP_PAIRING_PREFIX)
    }
}

class QuarilixService(
    val platform: TransferPlatform,
    private val wirelessSendPolicy: WirelessSendPolicy? = null,
) {
    private val fileSystem = FileSystem.SYSTEM
    private val workDirectory = platform.workDirectory.toPath()
    private val state = workDirectory.resolve("pairing")
    /**
     * Built on first access, which happens only on relay paths, so cable and local-network use
     * never construct a relay client.
     */
    private val relay by lazy { WirelessRelay(platform.relayOrigin) }
    /**
     * Keyed by destination, path, size and modification time. A retried send reuses packages
     * already sealed and skips files already delivered. Keys are removed only after a whole batch
     * completes.
     */
    private val outgoing = linkedMapOf<String, Outbound>()
    /**
     * Serialises local-network receives so two calls cannot open and delete the same inbox files
     * at once.
     */
    private val localRestore = Mutex()

    /**
     * Emits an inbox version only while the code parses to a local code with received files
     * waiting. The code is parsed again on each emission, so an invalid code throws during
     * collection.
     */
    internal fun localInboxUpdates(code: String): Flow<Long> {
        val localNetwork = platform.localNetwork ?: return emptyFlow()
        return localNetwork.inboxVersion.filter {
            val lanCode = parse(code).lan
            lanCode != null && localNetwork.received(lanCode).isNotEmpty()
        }
    }

    /**
     * When true, wirelessInvite makes local codes and parse rejects relay codes as expired.
     */
    internal val defaultsToSameWifi: Boolean
        get() = platform.localNetwork != null && platform.relayOrigin.isBlank()

    internal fun usesSameWifi(code: String): Boolean = parse(code).lan != null

    /**
     * Refuses the device's own latest wireless code, then asks the local network to check the
     * peer. A missing local network is reported as an argument error.
     */
    internal suspend fun verifyReceiver(code: String): Boolean = withContext(Dispatchers.Default) {
        val pairingCode = parse(code).lan
            ?: throw IllegalArgumentException("Enter a Same Wi-Fi pairing code.")
        require(load("latest-wireless") != pairingCode) { "Enter this pairing code on the other device." }
        platform.localNetwork?.verifyReceiver(pairingCode)
            ?: throw IllegalArgumentException("Same Wi-Fi is unavailable on this device.")
    }

    /**
     * The peer code must come from the other device. The return code must be this device's latest
     * wireless code and must differ from the peer code.
     */
    internal suspend fun connectLocalPeer(peerInput: String, returnCode: String) {
        val peerCode = parse(peerInput).lan
            ?: throw IllegalArgumentException("Enter a Same Wi-Fi pairing code.")
        require(peerCode != returnCode && load("latest-wireless") == returnCode) {
            "Use the pairing code from the other device."
        }
        requireNotNull(platform.localNetwork).connectPeer(peerCode, returnCode)
    }

    internal suspend fun disconnectLocalPeer(peerCode: String) {
        requireNotNull(platform.localNetwork).disconnectPeer(peerCode)
    }

    internal fun modeLabel(mode: TransferMode): String =
        if (mode == TransferMode.Wireless && defaultsToSameWifi) "Same Wi-Fi" else mode.name

    /**
     * Stored as latest-cable so openCable can confirm this device created the code and send can
     * refuse it.
     */
    fun cableInvite(): String =
        "OW1C.${CablePackage.createKey()}".also { store("latest-cable", it) }

    /**
     * In relay mode a room is created under this installation's id. Its access value is kept under
     * "receiver-<room id>", which both marks the room as locally owned and lets receiveWireless
     * read its inbox later.
     */
    suspend fun wirelessInvite(): String = withContext(Dispatchers.Default) {
        if (defaultsToSameWifi) {
            return@withContext checkNotNull(platform.localNetwork)
                .createCode()
                .also { store("latest-wireless", it) }
        }
        val key = CablePackage.createKey()
        val room = relay.create(installation(), platform.kind)
        store("receiver-${room.id}", room.access)
        "OW1W.${room.id}.${room.code}.$key".also { store("latest-wireless", it) }
    }

    /**
     * Returns the stored code only if it still parses as the requested mode. For example, a stored
     * relay code becomes null once defaultsToSameWifi is true, because parse throws and
     * runCatching turns that into null.
     */
    fun lastInvite(mode: TransferMode): String? =
        load(if (mode == TransferMode.Cable) "latest-cable" else "latest-wireless")
            ?.takeIf { runCatching { inviteMode(it) }.getOrNull() == mode }

    fun inviteMode(code: String): TransferMode =
        if (parse(code).isCable) TransferMode.Cable else TransferMode.Wireless

    /**
     * Returns the sealed packages for Cable and an empty list for wireless modes.
     */
    suspend fun send(
        code: String,
        files: List<TransferFile>,
        reportProgress: (TransferProgress) -> Unit = {},
        progress: (String) -> Unit = {},
    ): List<TransferFile> = withContext(Dispatchers.Default) {
        val pair = parse(code)
        require(files.isNotEmpty()) { "Choose files to send." }
        // Metadata is read once and reused for sizes, cache keys and the policy total. A file with
        // unknown size fails checkNotNull.
        val metadataList = files.map { fileSystem.metadata(it.path.toPath()) }
        val sizes = metadataList.map { metadata ->
            CablePackage.encryptedSize(checkNotNull(metadata.size))
        }
        if (pair.isCable) {
            // Compares the normalised code so a pasted link of this device's own cable code is
            // still refused.
            require(load("latest-cable") != pairingValue(code)) {
                "Enter this pairing code on the other device."
            }
            val cableDirectory =
                platform.cableDirectory ?: workDirectory.resolve("usb-packages").toString()
            val stagingDirectory = workDirectory.resolve("staging").toString()
            val tracker = TransferProgressTracker(
                files = files.map(TransferFile::name),
                sourceSizes = sizes,
                prepareLabel = "Preparing packages",
                completedLabel = "Packages ready to copy",
                reportProgress = reportProgress,
            )
            // Yields one sealed package per file, in input order, each placed in the cable
            // directory.
            return@withContext files.mapIndexed { index, file ->
                progress("Preparing file ${index + 1} of ${files.size}")
                tracker.update(index, "Preparing", 0)
                CablePackage.seal(file, cableDirectory, pair.secret, stagingDirectory) { completed ->
                    tracker.update(index, "Preparing", completed)
                }.also { tracker.finish(index) }
            }
        }
        val receiverCode = pair.lan
        val relayAccess = if (receiverCode == null) {
            val roomId = checkNotNull(pair.room)
            // A stored access value for this room means this device created it, so joining would
            // send to itself.
            require(load("receiver-$roomId") == null) { "Enter this pairing code on the other device." }
            relay.join(installation(), roomId, checkNotNull(pair.token), platform.kind)
        } else {
            require(load("latest-wireless") != receiverCode) {
                "Enter this pairing code on the other device."
            }
            // Same Wi-Fi packages are limited to 4 GiB each.
            sizes.forEach { size ->
                require(size in 1..MAX_LOCAL_PACKAGE_BYTES) {
                    "Same Wi-Fi can send packages up to 4 GB. Use Cable for larger files."
                }
            }
            null
        }
        val policy = wirelessSendPolicy
        if (policy == null) {
            deliverBatch(files, sizes, reportProgress, metadataList, receiverCode, pair, progress, relayAccess)
        } else {
            // Sums the source sizes, stopping on a negative size or on overflow. For files of 10
            // and 0 bytes the total is 10, and coerceAtLeast turns an all-empty batch into 1.
            val totalBytes = metadataList.fold(0L) { total, metadata ->
                val size = checkNotNull(metadata.size)
                require(size >= 0 && total <= Long.MAX_VALUE - size) { "Choose a smaller group of files." }
                total + size
            }
            // The policy wraps the whole delivery and is given the batch's total source size.
            policy.send(totalBytes.coerceAtLeast(1)) {
                deliverBatch(files, sizes, reportProgress, metadataList, receiverCode, pair, progress, relayAccess)
            }
        }
        emptyList()
    }

    private suspend fun deliverBatch(
        files: List<TransferFile>, sizes: List<Long>, reportProgress: (TransferProgress) -> Unit,
        metadataList: List<FileMetadata>, receiverCode: String?, pair: Pair,
        progress: (String) -> Unit, relayAccess: String?,
    ) {
        // Each file's progress span is twice its encrypted size: sealing fills the first half and
        // delivery the second. A 100-byte package runs from 0 to 100 while sealing and from 100 to
        // 200 while delivering.
        val tracker = TransferProgressTracker(
            files = files.map(TransferFile::name), sourceSizes = sizes.map { it * 2 },
            prepareLabel = "Preparing files", completedLabel = "Files sent",
            reportProgress = reportProgress, cumulativeDeliverySizes = sizes,
        )
        val currentKeys = mutableListOf<String>()
        files.forEachIndexed { index, file ->
            val key =
                "${receiverCode ?: pair.room}:${file.path}:${metadataList[index].size}:${metadataList[index].lastModifiedAtMillis}"
            currentKeys += key
            progress("Preparing file ${index + 1} of ${files.size}")
            // Seals only on a cache miss, into the "sending" staging folder.
            val prepared = outgoing.getOrPut(key) {
                tracker.update(index, "Preparing", 0)
                val stagingDirectory = workDirectory.resolve("sending").toString()
                Outbound(CablePackage.seal(file, stagingDirectory, pair.secret) { completed ->
                    tracker.update(index, "Preparing", completed)
                })
            }
            if (!prepared.delivered) {
                val preparedSize = sizes[index]
                val activity = if (receiverCode == null) "Uploading" else "Sending"
                // Setting progress to preparedSize marks preparation complete, including when the
                // package came from the cache.
                tracker.update(
                    index,
                    if (receiverCode == null) activity else "Connecting to receiver",
                    preparedSize,
                )
                // Percent is measured against the encrypted size: 50 bytes sent of a 200-byte
                // package reports 25%.
                val reportDelivery: (Long) -> Unit = { sent ->
                    val percent = (100.0 * sent / preparedSize).toInt()
                    progress("Sending file ${index + 1} of ${files.size} · $percent%")
                    tracker.update(index, activity, preparedSize + sent)
                }
                if (receiverCode == null) {
                    relay.upload(
                        checkNotNull(pair.room),
                        checkNotNull(relayAccess),
                        prepared.file,
                        reportDelivery,
                    )
                } else {
                    (platform.localNetwork
                        ?: throw IllegalArgumentException("Same Wi-Fi is unavailable on this device."))
                        .send(receiverCode, prepared.file, reportDelivery)
                }
                // Marked before the staging file is deleted, so a failure in deletion still lets a
                // retry skip this file.
                prepared.delivered = true
                fileSystem.delete(prepared.file.path.toPath())
            }
            tracker.finish(index)
        }
        // Reached only when every file succeeded. After an exception the entries stay so the next
        // attempt resumes.
        currentKeys.forEach(outgoing::remove)
    }

    suspend fun openCable(
        code: String,
        files: List<TransferFile>,
        reportProgress: (TransferProgress) -> Unit = {},
        progress: (String) -> Unit = {},
    ): List<TransferFile> = withContext(Dispatchers.Default) {
        val pair = parse(code)
        require(pair.isCable) { "Use the code from the Cable receive screen." }
        // Only a code created on this device can open packages, because the package key lives in
        // that code.
        require(load("latest-cable") == pairingValue(code)) { "Create the receive code on this device first." }
        require(files.isNotEmpty()) { "Choose the .quarilix files from your other device." }
        require(files.all { it.name.endsWith(".quarilix", ignoreCase = true) }) {
            "Select an encrypted .quarilix package from the sending device."
        }
        val sourceSizes = files.map { checkNotNull(fileSystem.metadata(it.path.toPath()).size) }
        // Files are labelled by position, not by package name.
        val tracker = TransferProgressTracker(
            files = files.indices.map { index -> "File ${index + 1}" },
            sourceSizes = sourceSizes,
            prepareLabel = "Opening packages",
            completedLabel = "Files ready",
            reportProgress = reportProgress,
        )
        val receivedDirectory = workDirectory.resolve("received").toString()
        files.mapIndexed { index, file ->
            progress("Checking package ${index + 1} of ${files.size}")
            tracker.update(index, "Verifying", 0)
            CablePackage.open(file, receivedDirectory, pair.secret) { completed, extracting ->
                tracker.update(index, "Verifying", completed, extracting)
            }.also { tracker.finish(index, it) }
        }
    }

    suspend fun receiveWireless(code: String,
        reportProgress: (TransferProgress) -> Unit = {},
        onLocalVerified: suspend (TransferFile) -> Unit = {},
        progress: (String) -> Unit = {},
    ): List<TransferFile> = withContext(Dispatchers.Default) {
        val pair = parse(code)
        // No local code means a relay code, which needs the room's access value saved when the
        // invite was made.
        if (pair.lan == null) {
            val roomId = pair.room
                ?: throw IllegalArgumentException("Use the code from the Wireless receive screen.")
            val access = load("receiver-$roomId")
                ?: throw IllegalArgumentException("Create a receive code on this device first.")
            val inbox = relay.inbox(roomId, access)
            // Sizes outside the accepted range fail the check. The doubling gives each file
            // separate download and verification halves.
            val sourceSizes = inbox.map { file ->
                check(file.size in 1..<4_611_686_018_427_387_904) {
                    "The relay returned an invalid package size."
                }
                file.size * 2
            }
            val tracker = TransferProgressTracker(
                files = inbox.indices.map { index -> "File ${index + 1}" },
                sourceSizes = sourceSizes,
                prepareLabel = "Receiving files",
                completedLabel = "Files ready",
                reportProgress = reportProgress,
            )
            inbox.mapIndexed { index, file ->
                val openedKey = "opened-$roomId-${file.id}"
                val existing = load(openedKey)?.toPath()
                if (existing != null && existing.parent?.parent == workDirectory.resolve("received") &&
                    fileSystem.exists(existing)
                ) return@mapIndexed TransferFile(
                    existing.name,
                    existing.toString(),
                ).also { tracker.finish(index, it) }
                progress("Downloading package ${index + 1} of ${inbox.size}")
                val path = workDirectory.resolve("downloading").resolve("${file.id}.quarilix")
                fileSystem.createDirectories(checkNotNull(path.parent))
                relay.download(roomId, access, file, path) { transferred ->
                    tracker.update(index, "Downloading", transferred)
                }
                progress("Checking package ${index + 1} of ${inbox.size}")
                tracker.update(index, "Verifying", file.size)
                // A failed download or open removes the partial download before rethrowing. The
                // opened key is stored only after success.
                val verified = try {
                    CablePackage.open(
                        TransferFile(path.name, path.toString()), workDirectory.resolve("received").toString(),
                        pair.secret,
                    ) { completed, extracting ->
                        tracker.update(index, "Verifying", file.size + completed, extracting)
                    }
                } catch (error: Throwable) {
                    fileSystem.delete(path)
                    throw error
                }
                fileSystem.delete(path)
                store(openedKey, verified.path)
                tracker.finish(index, verified)
                verified
            }
        } else {
            // Only the local branch takes the mutex; relay receives run unguarded.
            localRestore.withLock {
                openLocal(pair, reportProgress, progress, onLocalVerified)
            }
        }
    }

    private suspend fun openLocal(
        pair: Pair,
        reportProgress: (TransferProgress) -> Unit,
        progress: (String) -> Unit,
        onVerified: suspend (TransferFile) -> Unit,
    ): List<TransferFile> {
        val lanCode = checkNotNull(pair.lan)
        // Only the device's own latest wireless code can receive.
        require(load("latest-wireless") == lanCode) { "Create a receive code on this device first." }
        val inbox = platform.localNetwork?.received(lanCode)
            ?: throw IllegalArgumentException("Same Wi-Fi is unavailable on this device.")
        val sourceSizes = inbox.map { file -> checkNotNull(fileSystem.metadata(file.path.toPath()).size) }
        val tracker = TransferProgressTracker(
            files = inbox.indices.map { index -> "File ${index + 1}" },
            sourceSizes = sourceSizes,
            prepareLabel = "Receiving files",
            completedLabel = "Files ready",
            reportProgress = reportProgress,
        )
        // Holds the first failure, so the remaining files are still processed. It is thrown after
        // the loop, by which point successful files have already been handed to onVerified and
        // deleted from the inbox.
        var firstFailure: Exception? = null
        return inbox.mapIndexedNotNull { index, file ->
            val filePath = file.path.toPath()
            // Keyed by the inbox file's folder and file name, since local files have no relay id.
            val openedKey = "opened-lan-${filePath.parent?.name}-${filePath.name}"
            try {
                val cached = load(openedKey)?.toPath()
                    ?.takeIf { it.parent?.parent == workDirectory.resolve("received") && fileSystem.exists(it) }
                    ?.let { TransferFile(it.name, it.toString()) }
                (cached ?: run {
                    progress("Checking package ${index + 1} of ${inbox.size}")
                    tracker.update(index, "Verifying", 0)
                    CablePackage.open(
                        file,
                        workDirectory.resolve("received").toString(),
                        pair.secret,
                    ) { completed, _ ->
                        tracker.update(index, "Verifying", completed)
                    }.also { store(openedKey, it.path) }
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (firstFailure == null) firstFailure = error
                tracker.fail(index)
                null
            }?.apply {
                onVerified(this)
                fileSystem.delete(filePath)
                tracker.finish(index, this)
            }
        }.also { firstFailure?.let { throw it } }
    }

    /**
     * Reuses the stored installation id when it matches tokenPattern. Otherwise it registers a new
     * one with the relay and stores it.
     */
    private suspend fun installation(): String = load("installation")
        ?.takeIf { it.matches(tokenPattern) }
        ?: relay.install().also { store("installation", it) }

    /**
     * Reads the whole value as UTF-8, or returns null when no file exists for the name.
     */
    internal fun load(name: String): String? = state.resolve(name)
        .takeIf(fileSystem::exists)
        ?.let { fileSystem.source(it).buffer().use { source -> source.readUtf8() } }

    /**
     * Writes to a ".next" file, then moves it into place atomically, so a reader sees either the
     * old value or the complete new one.
     */
    private fun store(name: String, value: String) {
        fileSystem.createDirectories(state)
        val pending = state.resolve("$name.next")
        fileSystem.sink(pending).buffer().use { it.writeUtf8(value) }
        fileSystem.atomicMove(pending, state.resolve(name))
    }

    /**
     * Tries the local format first, then cable, then relay. With a limit of 5, a value with more
     * than four dots yields five parts and fails the relay check. For example, "OW1C.<valid key>"
     * becomes a cable Pair holding only the secret.
     */
    private fun parse(code: String): Pair {
        val value = pairingValue(code)
        LocalPairingCode.parse(value)?.let { return Pair(secret = it.packageKey, lan = value) }
        val parts = value.split('.', limit = 5)
        if (parts.size == 2 && parts[0] == "OW1C" && CablePackage.isValidKey(parts[1])) {
            return Pair(parts[1])
        }
        require(parts.size == 4 && parts[0] == "OW1W" && parts[1].matches(identifierPattern) &&
            parts[2].matches(tokenPattern) && CablePackage.isValidKey(parts[3])) {
            "Paste the full pairing code from the receiving device."
        }
        // Relay codes are refused when this device is set to use only the local network.
        require(!defaultsToSameWifi) {
            "This wireless code has expired. Create a new Same Wi-Fi code on the receiver."
        }
        return Pair(parts[3], parts[1], parts[2])
    }

    /**
     * The delivered flag is mutable so the cached entry records delivery across attempts.
     */
    private data class Outbound(val file: TransferFile, var delivered: Boolean = false)
    private data class Pair(
        val secret: String,
        val room: String? = null,
        val token: String? = null,
        val lan: String? = null,
    ) {
        /**
         * A code is cable when it names neither a relay room nor a local code.
         */
        val isCable: Boolean get() = room == null && lan == null
    }

}
