/*
 * Runs the app's single screen and turns incoming pairing links and shared files into Compose
 * state that QuarilixApp reads. Each field declared with mutableStateOf is observed by the
 * setContent tree, so changing it recomposes the UI. handleIntent runs from both onCreate and
 * onNewIntent. When QuarilixApp reports a request as handled, its callbacks null the state and
 * replace the activity intent, so later reads of intent no longer see that action. A one-time
 * welcome screen is shown first unless the launch came from an external transfer.
 */
package studio.quarilix.android

import android.app.Activity.RESULT_OK
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import studio.quarilix.AndroidTransferPlatform
import studio.quarilix.QuarilixApp
import studio.quarilix.QuarilixWelcome
import studio.quarilix.SharedFileIntake
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    /**
     * Must be assigned in onCreate before handleIntent runs, because the share branch calls
     * prepareSharedFiles on it.
     */
    private lateinit var platform: AndroidTransferPlatform
    /**
     * Holds the coroutine preparing the latest share; a newer share cancels it so a stale result
     * cannot overwrite newer state.
     */
    private var shareJob: Job? = null
    /**
     * A non-null incomingPair or incomingFiles marks a pending request and sets the shell's
     * hasIncomingRequest.
     */
    private var incomingPair: String? by mutableStateOf(null)
    private var incomingFiles: SharedFileIntake? by mutableStateOf(null)
    private var inForeground by mutableStateOf(false)
    private var transferActive by mutableStateOf(false)
    /**
     * True when the activity was reached through a pairing link or a share. It is saved across
     * recreation and cleared when a passive page is selected.
     */
    private var externalTransferFlow by mutableStateOf(false)
    private var showWelcome by mutableStateOf(false)

    private val pairingScanner = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The extra may be missing, and then incomingPair becomes null, which drops any
            // earlier pending pair.
            incomingPair = result.data?.getStringExtra(PairingScannerActivity.PAIRING_RESULT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        platform = AndroidTransferPlatform(this, BuildConfig.RELAY_ORIGIN)
        // A fresh start has no bundle, and "== true" maps that null to false.
        externalTransferFlow = savedInstanceState?.getBoolean(EXTERNAL_TRANSFER_FLOW) == true
        val preferences = getSharedPreferences("quarilix-onboarding", MODE_PRIVATE)
        // Checked before handleIntent, which may still switch the welcome off for an incoming link
        // or share.
        showWelcome = !externalTransferFlow && !preferences.getBoolean(WELCOME_SEEN, false)
        // Runs after the restore, so a link or share in the launch intent forces
        // externalTransferFlow to true.
        handleIntent(intent)
        val deviceAccount = DeviceAccount(applicationContext, DeviceLinkEnvironment.Production)
        setContent {
            if (showWelcome) {
                MaterialTheme(typography = OmniShareAndroidTypography) {
                    QuarilixWelcome(
                        onBack = ::finish,
                        onContinue = {
                            preferences.edit().putBoolean(WELCOME_SEEN, true).apply()
                            showWelcome = false
                        },
                    )
                }
                // Returning early keeps the account shell and the app from composing until the
                // welcome is dismissed.
                return@setContent
            }
            AndroidAccountShell(
                deviceAccount = deviceAccount,
                inForeground = inForeground,
                hasIncomingRequest = incomingPair != null || incomingFiles != null,
                externalTransferFlow = externalTransferFlow,
                transferActive = transferActive,
            ) { settingsAccessory, homeAllowance, passiveFooter, settingsFooter, connectAccessory, onSuccessfulSendExit ->
            QuarilixApp(
                platform = platform,
                incomingPair = incomingPair,
                pairingQr = ::pairingQr,
                incomingFiles = incomingFiles,
                isInForeground = inForeground,
                onFilesHandled = {
                    incomingFiles = null
                    clearHandledIntent(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)
                },
                onScanPairingQr = {
                    pairingScanner.launch(Intent(this, PairingScannerActivity::class.java))
                },
                onPairHandled = {
                    incomingPair = null
                    clearHandledIntent(Intent.ACTION_VIEW)
                },
                settingsAccessory = settingsAccessory,
                wirelessSendPolicy = deviceAccount.allowance,
                homeFooter = passiveFooter,
                onTransferActivityChanged = { transferActive = it },
                passiveFooter = passiveFooter,
                settingsFooter = settingsFooter,
                onSuccessfulSendExit = onSuccessfulSendExit,
                onPassivePageSelected = { externalTransferFlow = false },
                homeAllowance = homeAllowance,
                backNavigation = MainActivityComposables.backNavigation,
                connectAccessory = connectAccessory,
            )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        inForeground = true
    }

    override fun onStop() {
        inForeground = false
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTERNAL_TRANSFER_FLOW, externalTransferFlow)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent lets clearHandledIntent compare against the newest request,
        // not the launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // Other actions, such as ACTION_MAIN, fall through without changing state.
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                val link = intent.dataString ?: return
                if (!link.startsWith("quarilix://pair#")) return
                externalTransferFlow = true
                showWelcome = false
                incomingPair = link
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                externalTransferFlow = true
                showWelcome = false
                shareJob?.cancel()
                // Preparing is set at once so the UI reflects the share before files are read.
                incomingFiles = SharedFileIntake.Preparing
                shareJob = lifecycleScope.launch {
                    incomingFiles = try {
                        SharedFileIntake.Ready(platform.prepareSharedFiles(sharedUris(intent)))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: IllegalArgumentException) {
                        SharedFileIntake.Failed("Share one or more files or photos to Quarilix.")
                    } catch (_: Exception) {
                        SharedFileIntake.Failed(
                            "Couldn’t read the shared files. Choose them again in the source app.",
                        )
                    }
                }
            }
        }
    }

    private fun clearHandledIntent(vararg actions: String) {
        // The intent is replaced only when its action is one being cleared. For example, finishing
        // a pair while the intent is ACTION_SEND leaves it untouched.
        if (intent.action in actions) {
            setIntent(Intent(Intent.ACTION_MAIN))
        }
    }

    private fun sharedUris(intent: Intent): List<Uri> {
        // The linked set keeps first-seen order and drops repeats, since clipData often lists the
        // same URIs as EXTRA_STREAM. For example, stream [a, b] plus clip [a, b, c] gives [a, b,
        // c].
        val uris = linkedSetOf<Uri>()
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let(uris::addAll)
        } else {
            // ACTION_SEND carries at most one stream URI, and a missing extra adds nothing.
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let(uris::add)
        }
        intent.clipData?.let { clip ->
            repeat(clip.itemCount) { index -> clip.getItemAt(index).uri?.let(uris::add) }
        }
        // Returns an empty list when neither the extras nor clipData hold a URI.
        return uris.toList()
    }

    private companion object {
        const val WELCOME_SEEN = "welcomeSeen"
        const val EXTERNAL_TRANSFER_FLOW = "quarilix.externalTransferFlow"
    }
}
