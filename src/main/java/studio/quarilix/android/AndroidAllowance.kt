/*
 * Gates Wi-Fi sends on a server-side allowance. Each send takes the shared mutex, reads the device
 * secret, fetches status and settles any reservation left in the journal. It then reserves the
 * byte count, runs the delivery and settles the outcome. The reservation in flight is kept in an
 * AtomicFile in no-backup storage, so a later refresh or send can settle it after a crash.
 * Compose-backed properties expose progress to the UI. The reward flow shows an ad, requests a
 * token under the lock, then polls refresh until reward credits rise or a two-minute deadline
 * passes.
 */
package studio.quarilix.android

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import studio.quarilix.WirelessSendPolicy

class AndroidAllowance(
    context: Context,
    environment: DeviceLinkEnvironment,
    private val linkStore: DeviceLinkStore
) : WirelessSendPolicy {
    private val api = AllowanceApi(environment)
    /**
     * Serializes status reads, sends, reward token requests and account changes, so journal and
     * state updates never interleave.
     */
    private val operation = Mutex()
    /**
     * Preferences are scoped per environment and only hold the "seen" flag, which records that the
     * allowance service has answered before.
     */
    private val rollout = context.getSharedPreferences(
        "quarilix.allowance.${environment.name}",
        Context.MODE_PRIVATE
    )

    // Records the reservation in flight so it can be settled after a crash or restart.
    private val journal = AtomicFile(
        File(context.noBackupFilesDir, "quarilix.allowance.${environment.name}.json")
    )

    /**
     * Stays Checking until the first status read; accountChanged puts it back.
     */
    var state by mutableStateOf<AllowanceState>(AllowanceState.Checking)
        private set
    var sending by mutableStateOf(false)
        private set
    /**
     * Null when no journaled settlement is blocked or the last settle succeeded.
     */
    var settlementMessage by mutableStateOf<String?>(null)
        internal set
    var rewarding by mutableStateOf(false)
        private set
    var rewardMessage by mutableStateOf<String?>(null)
        private set
    val rewardPending: Boolean
        get() = pendingReward != null
    /**
     * Set after an ad completes; cleared by update once credits exceed the recorded baseline or
     * retryAt passes, and by accountChanged.
     */
    private var pendingReward by mutableStateOf<PendingReward?>(null)

    /**
     * Settlement is retried only with a secret and an Available state. Any other failure,
     * including an unreadable link, ends as Unavailable, while cancellation is rethrown instead of
     * being turned into a state.
     */
    suspend fun refresh() {
        operation.withLock {
            try {
                val secret = loadSecret()
                readStatus(secret)
                if (secret != null && state is AllowanceState.Available) retrySettlement(secret)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                state = AllowanceState.Unavailable
            }
        }
    }

    /**
     * Disabled sends skip reservation entirely; an Available status without a secret still
     * refuses. sending is reset in finally even when delivery throws.
     */
    override suspend fun send(bytes: Long, deliver: suspend () -> Unit) {
        operation.withLock {
            sending = true
            try {
                val secret = loadSecret()
                when (val status = readStatus(secret)) {
                    AllowanceState.Disabled -> deliver()
                    AllowanceState.LinkRequired -> throw IOException(
                        "Link this device in Account & plan to send over Wi-Fi."
                    )
                    is AllowanceState.Available -> {
                        if (secret == null) throw IOException(
                            "Link this device in Account & plan to send over Wi-Fi."
                        )
                        // retrySettlement returns false when the journal can't be read or its
                        // settle fails; stopping here keeps the single-record journal from being
                        // overwritten by a new reservation.
                        if (!retrySettlement(secret)) throw IOException(
                            "A previous transfer is awaiting confirmation. Check again in Account & plan."
                        )
                        reserveAndDeliver(secret, bytes, deliver)
                    }
                    else -> throw IOException(
                        "Couldn’t check your Wi-Fi allowance. Try again or use Cable."
                    )
                }
            } finally {
                sending = false
            }
        }
    }

    /**
     * Only the token request runs under the lock, so the refresh calls made while polling can
     * acquire it. The credit baseline comes from the snapshot taken before the ad is shown.
     */
    suspend fun watchReward(ad: TransferRewardAd) {
        if (rewarding || pendingReward != null) return
        val snapshot = (state as? AllowanceState.Available)?.snapshot ?: return
        if (snapshot.plan != AllowancePlan.Free || !snapshot.rewardAvailable) return
        rewarding = true
        rewardMessage = "Preparing an advertisement…"
        try {
            val completed = ad.show {
                operation.withLock {
                    // Throws when the device isn't linked or the response carries no non-blank
                    // token; update records the returned allowance either way.
                    val secret = linkStore.read()?.deviceSecret
                        ?: throw IOException("Link this device to request a reward.")
                    api.reward(secret).also(::update).rewardToken
                        ?.takeIf(String::isNotBlank)
                        ?: throw IOException("No reward was available.")
                }
            }
            if (completed) {
                // The deadline uses the monotonic clock, so wall-clock changes don't affect it;
                // for example, elapsedRealtime 50_000 gives retryAt 170_000.
                pendingReward = PendingReward(
                    credits = snapshot.rewardCredits,
                    retryAt = SystemClock.elapsedRealtime() + 120_000L
                )
                rewardMessage = "Waiting for reward verification…"
                // Poll until the verified reward shows up in the allowance.
                repeat(6) {
                    delay(3_000L)
                    refresh()
                    if (pendingReward == null) return
                }
                rewardMessage = "Reward verification is pending. Check your allowance again shortly."
            } else {
                rewardMessage = "No reward was confirmed. You can try again."
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            rewardMessage = "Couldn’t prepare a reward. Try again later."
        } finally {
            rewarding = false
        }
    }

    /**
     * Runs the change under the same mutex, so no send or refresh observes a half-changed link.
     */
    suspend fun withAccountChange(change: suspend () -> Unit) {
        operation.withLock { change() }
    }

    fun accountChanged() {
        state = AllowanceState.Checking
        pendingReward = null
        rewardMessage = null
    }

    /**
     * Null means not linked. A read failure marks the state Unavailable and throws the user-facing
     * IOException.
     */
    private suspend fun loadSecret(): String? {
        return try {
            linkStore.read()?.deviceSecret
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            state = AllowanceState.Unavailable
            throw IOException("Couldn’t read this device’s account link. Try again or use Cable.")
        }
    }

    /**
     * Never throws except for cancellation; each failure is mapped to a state, which is returned.
     * LegacyMissing is treated as Disabled (unmetered) until the service has been seen, and as
     * Unavailable afterwards.
     */
    private suspend fun readStatus(secret: String?): AllowanceState {
        try {
            update(api.status(secret))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: AllowanceException) {
            state = when (failure.failure) {
                AllowanceFailure.Disabled -> AllowanceState.Disabled
                AllowanceFailure.LegacyMissing -> {
                    if (rollout.getBoolean("seen", false)) AllowanceState.Unavailable
                    else AllowanceState.Disabled
                }
                AllowanceFailure.LinkRequired -> {
                    rollout.edit().putBoolean("seen", true).apply()
                    AllowanceState.LinkRequired
                }
                else -> AllowanceState.Unavailable
            }
        } catch (_: Exception) {
            state = AllowanceState.Unavailable
        }
        return state
    }

    /**
     * For example, with pending credits 2, a response with rewardCredits 3 verifies the reward; if
     * credits stay at 2 and the deadline has passed, the wait is abandoned.
     */
    private fun update(response: AllowanceResponse) {
        rollout.edit().putBoolean("seen", true).apply()
        state = AllowanceState.Available(response.allowance)
        pendingReward?.let { pending ->
            if (response.allowance.rewardCredits > pending.credits) {
                pendingReward = null
                rewardMessage = "Reward verified. Your allowance has been updated."
            } else if (SystemClock.elapsedRealtime() >= pending.retryAt) {
                pendingReward = null
                rewardMessage = "The reward hasn’t appeared yet. You can try again."
            }
        }
    }

    private suspend fun reserveAndDeliver(
        secret: String,
        bytes: Long,
        deliver: suspend () -> Unit
    ) {
        // The record is written with completed false before the reserve call, so a crash after the
        // server reserved still leaves something to settle. The fingerprint lets a later run
        // discard a record made under another secret.
        val settlement = PendingSettlement(
            transferId = UUID.randomUUID().toString(),
            fingerprint = fingerprint(secret),
            completed = false
        )
        writeSettlement(settlement)
        try {
            update(api.reserve(secret, settlement.transferId, bytes))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: AllowanceException) {
            // Disabled, LinkRequired and Limit drop the journal; Limit also re-reads status so the
            // remaining allowance is current. Other failures keep the journal, leaving it for
            // retrySettlement to settle as not completed.
            when (failure.failure) {
                AllowanceFailure.Disabled -> {
                    clearSettlement()
                    state = AllowanceState.Disabled
                    deliver()
                    return
                }
                AllowanceFailure.LinkRequired -> {
                    clearSettlement()
                    state = AllowanceState.LinkRequired
                    throw IOException("Link this device in Account & plan to send over Wi-Fi.")
                }
                AllowanceFailure.Limit -> {
                    clearSettlement()
                    readStatus(secret)
                    throw IOException(
                        "This batch exceeds your remaining Wi-Fi allowance. Choose smaller files or use Cable."
                    )
                }
                else -> throw IOException(
                    "Couldn’t reserve your Wi-Fi allowance. Try again or use Cable."
                )
            }
        } catch (_: Exception) {
            throw IOException("Couldn’t reserve your Wi-Fi allowance. Try again or use Cable.")
        }
        // Stays false when delivery throws or is cancelled, so the reservation is settled as
        // incomplete.
        var completed = false
        try {
            deliver()
            completed = true
        } finally {
            // Settle the reservation even when the caller is cancelled.
            withContext(NonCancellable) {
                // The outcome is written to the journal before settling; if settle fails or the
                // process dies, the retry reports it as it was.
                reserveAndDeliverStep(settlement, completed, this@AndroidAllowance, secret)
            }
        }
    }

    /**
     * Returns true when nothing blocks a new reservation: there is no journal, it belongs to
     * another secret and is discarded, or settle succeeds or clears it. An unreadable or
     * undecodable journal returns false.
     */
    private suspend fun retrySettlement(secret: String): Boolean {
        val pending = try {
            withContext(Dispatchers.IO) {
                try {
                    allowanceJson.decodeFromString<PendingSettlement>(
                        journal.readFully().decodeToString()
                    )
                } catch (_: FileNotFoundException) {
                    null
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            settlementMessage = "Couldn’t read the previous transfer confirmation."
            return false
        }
        if (pending == null) return true
        if (pending.fingerprint != fingerprint(secret)) {
            clearSettlement()
            settlementMessage = null
            return true
        }
        return settle(secret, pending)
    }

    /**
     * On success the server response updates state and the journal is deleted. If clearSettlement
     * throws after a successful settle, the generic catch reports it as still awaiting.
     */
    internal suspend fun settle(secret: String, settlement: PendingSettlement): Boolean {
        return try {
            update(api.settle(secret, settlement.transferId, settlement.completed))
            clearSettlement()
            settlementMessage = null
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: AllowanceException) {
            // ReservationUnavailable means the server no longer holds the reservation, so the
            // journal is dropped; true is returned only when deletion succeeded, and a message
            // appears only if files were actually sent.
            if (failure.failure == AllowanceFailure.ReservationUnavailable) {
                val cleared = runCatching { clearSettlement() }.isSuccess
                settlementMessage = if (!cleared) {
                    "Couldn’t clear the previous transfer confirmation."
                } else if (settlement.completed) {
                    "The files were sent. Their allowance confirmation expired."
                } else {
                    null
                }
                cleared
            } else {
                settlementMessage = "A previous transfer is awaiting confirmation."
                false
            }
        } catch (_: Exception) {
            settlementMessage = "A previous transfer is awaiting confirmation."
            false
        }
    }

    private suspend fun clearSettlement() {
        withContext(Dispatchers.IO) {
            journal.delete()
            // Throws IllegalStateException when deletion left the file behind; settle wraps this
            // call in runCatching, other callers let it propagate.
            check(!journal.baseFile.exists())
        }
    }

    internal suspend fun writeSettlement(value: PendingSettlement) {
        withContext(Dispatchers.IO) {
            val output = journal.startWrite()
            try {
                output.write(allowanceJson.encodeToString(value).encodeToByteArray())
                // finishWrite replaces the journal only after the full record is written;
                // failWrite discards partial output, keeping the previous record intact.
                journal.finishWrite(output)
            } catch (failure: Exception) {
                journal.failWrite(output)
                throw failure
            }
        }
    }

    /**
     * A SHA-256 digest is 32 bytes, rendered as 64 lowercase hex characters.
     */
    private fun fingerprint(secret: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(secret.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private data class PendingReward(
        val credits: Int,
        val retryAt: Long
    )

    @Serializable
    internal data class PendingSettlement(
        val transferId: String,
        val fingerprint: String,
        val completed: Boolean
    )
}
