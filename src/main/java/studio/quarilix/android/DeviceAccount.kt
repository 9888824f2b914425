/*
 * Tracks this device's account link for Compose UI through observable state: the panel shown, a
 * busy flag, whether the link was just confirmed, and an error message. start, refresh and unlink
 * run through request, which lets only one run at a time and turns failures into issue text. A
 * record that still has a userCode is pending; once the server reports it linked, refresh rewrites
 * it with only the secret. Account changes also notify allowance and bump allowanceVersion.
 */
package studio.quarilix.android

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

internal class DeviceAccount(context: Context, val environment: DeviceLinkEnvironment) {
    private val api = DeviceLinkApi(environment)
    private val store = DeviceLinkStore(context, environment)
    val allowance = AndroidAllowance(context, environment, store)
    /**
     * Incremented on every account change so Compose readers see it even though the allowance
     * object stays the same.
     */
    var allowanceVersion by mutableLongStateOf(0)
        private set

    var panel by mutableStateOf<DevicePanel>(DevicePanel.Initial)
        private set
    var working by mutableStateOf(false)
        private set
    var linkVerified by mutableStateOf(false)
        private set
    var issue by mutableStateOf<String?>(null)
        private set

    private var record: DeviceLinkRecord? = null
    /**
     * The store is read only on the first refresh; after that the in-memory record is the source
     * of truth.
     */
    private var restored = false

    suspend fun start() = request("Quarilix couldn’t create a link code. Try again.") {
        // Control characters are removed, the name is trimmed and capped at 48 characters; a blank
        // model such as "  " becomes "Android device".
        val deviceName = Build.MODEL.orEmpty()
            .filterNot(Char::isISOControl)
            .trim()
            .take(48)
            .ifBlank { "Android device" }
        val started = api.start(deviceName)
        store.write(started)
        record = started
        panel = DevicePanel.Pending(
            userCode = checkNotNull(started.userCode),
            expiresAtMs = checkNotNull(started.expiresAtMs),
        )
    }

    suspend fun refresh() = request(unavailable) {
        if (!restored) {
            record = store.read()
            restored = true
        }
        // Having no stored link is a confirmed state, not an error.
        val stored = record ?: run {
            panel = DevicePanel.Unlinked
            linkVerified = true
            return@request
        }
        val status = api.status(stored.deviceSecret)
        when (status.state) {
            DeviceLinkState.Pending -> {
                panel = DevicePanel.Pending(
                    userCode = stored.userCode ?: throw DeviceLinkFailure.Unavailable,
                    expiresAtMs = stored.expiresAtMs ?: throw DeviceLinkFailure.Unavailable,
                )
                linkVerified = true
                return@request
            }
            // The first Linked status for a pending record rewrites it without the code, so
            // linkedDevices and revokeDevice accept it afterwards.
            DeviceLinkState.Linked -> if (stored.userCode != null) {
                val linkedRecord = DeviceLinkRecord(stored.deviceSecret)
                store.write(linkedRecord)
                record = linkedRecord
                updateAllowanceAccount()
            }
        }
        panel = DevicePanel.Linked(status)
        linkVerified = true
    }

    suspend fun unlink() = request("Quarilix couldn’t unlink this device. Try again.") {
        allowance.withAccountChange {
            val stored = record ?: return@withAccountChange
            api.unlink(stored.deviceSecret)
            forgetLink()
        }
    }

    suspend fun linkedDevices(): List<LinkedDevice> {
        // Only a fully linked record qualifies. This call bypasses request, so Ended and any other
        // failure reach the caller.
        val stored = record?.takeIf { it.userCode == null } ?: throw DeviceLinkFailure.Ended
        val devices = api.linkedDevices(stored.deviceSecret)
        // The link may have changed while the request was running.
        if (record != stored) throw DeviceLinkFailure.Ended
        return devices
    }

    /**
     * Revoking the current device also drops the local link. Failures reach the caller because
     * request is not used.
     */
    suspend fun revokeDevice(device: LinkedDevice) {
        allowance.withAccountChange {
            val stored = record?.takeIf { it.userCode == null } ?: throw DeviceLinkFailure.Ended
            api.revokeDevice(stored.deviceSecret, device.id)
            if (device.isCurrent) forgetLink()
        }
    }

    /**
     * Returns false without running when another operation is busy. CancellationException is
     * rethrown so cancellation isn't reported as a failure. Ended clears the local link. Any other
     * exception shows the caller's message.
     */
    private suspend fun request(failure: String, operation: suspend () -> Unit): Boolean {
        if (working) return false
        working = true
        linkVerified = false
        return try {
            operation()
            issue = null
            true
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: DeviceLinkFailure.Ended) {
            // The server no longer knows this link, so drop the local copy too.
            try {
                forgetLink()
                issue = "This link expired or was removed. Link this device again."
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Clearing the local link failed, so report that instead of the expiry message.
                issue = unsaved
            }
            false
        } catch (_: Exception) {
            issue = failure
            false
        } finally {
            working = false
        }
    }

    private suspend fun forgetLink() {
        store.clear()
        record = null
        panel = DevicePanel.Unlinked
        updateAllowanceAccount()
    }

    private fun updateAllowanceAccount() {
        allowance.accountChanged()
        allowanceVersion++
    }

    private companion object {
        const val unavailable = "Quarilix couldn’t check the account link. Try again."
        const val unsaved = "Quarilix couldn’t clear this device’s account link. Try again."
    }
}
