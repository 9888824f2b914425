/*
 * Shows the account's linked devices, loads them while the screen is in the foreground and the
 * account panel is linked, and lets the user refresh the list or unlink a device after a
 * confirmation dialog. All load and unlink work runs through the composition's coroutine scope.
 * The loading and unlinking flags keep a refresh and an unlink from running at the same time. An
 * unlinked device is removed from the list by id without reloading. LinkedDeviceRow draws one
 * device card, and its Unlink button only opens the confirmation dialog.
 */
package studio.quarilix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun AndroidLinkedDevices(
    account: DeviceAccount,
    inForeground: Boolean,
    openAccount: () -> Unit,
) {
    // The scope belongs to this composition, so a refresh or unlink still in flight is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the panel's type and used as an effect key, so linking
    // the account starts the first load.
    val linked = account.panel is DevicePanel.Linked
    // Keyed on account and allowanceVersion, so a change to either clears the list, the error,
    // any pending unlink and the loading and unlinking flags, and the new list loads at once.
    val devices = remember(account, account.allowanceVersion) { mutableStateOf<List<LinkedDevice>?>(null) }
    val message = remember(account, account.allowanceVersion) { mutableStateOf<String?>(null) }
    val loading = remember(account, account.allowanceVersion) { mutableStateOf(false) }
    val unlinking = remember(account, account.allowanceVersion) { mutableStateOf(false) }
    // Not keyed on the account, so the info dialog stays open across account or allowance changes.
    val showInfo = remember { mutableStateOf(false) }
    val deviceToUnlink = remember(account, account.allowanceVersion) { mutableStateOf<LinkedDevice?>(null) }

    // Returns early while a load or unlink runs, so two writers never race on devices. A failure
    // keeps the previous list and sets only the error text.
    suspend fun refresh() {
        if (loading.value || unlinking.value) return
        loading.value = true
        message.value = null
        try {
            devices.value = account.linkedDevices()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            message.value = "Couldn’t load your linked devices. Try again."
        } finally {
            loading.value = false
        }
    }

    // A change to any key cancels the running refresh and starts a new one. For example, returning
    // to the foreground while linked reloads the list. When the account changes, the freshly
    // remembered loading flag is false, so the guard in refresh does not block the new load.
    LaunchedEffect(account, account.allowanceVersion, inForeground, linked) {
        if (inForeground && linked) refresh()
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "My devices",
            modifier = Modifier.semantics { heading() },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Linked devices share your Quarilix account\u2019s Wi-Fi transfer allowance.",
            color = AccountColors.onSurfaceVariant,
        )

        if (!linked) {
            Button(
                onClick = openAccount,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Link this device")
            }
        } else {
            Button(onClick = { showInfo.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !unlinking.value) {
                Text("Link another device")
            }

            // A null list means nothing has loaded yet, or the first load failed, so no rows and
            // no empty-state text are shown. An empty list shows the empty-state text.
            devices.value?.let { linkedDevices ->
                if (linkedDevices.isEmpty()) Text("No linked devices found.")
                linkedDevices.forEach { device ->
                    LinkedDeviceRow(device = device, enabled = !loading.value && !unlinking.value) { deviceToUnlink.value = device }
                }
            }

            if (loading.value) Text("Checking linked devices…", color = AccountColors.onSurfaceVariant)
            // The polite live region makes screen readers announce a new error without
            // interrupting current speech.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }

            // Disabled under the same conditions that make refresh return early, so a tap never
            // silently does nothing.
            OutlinedButton(
                onClick = { scope.launch { refresh() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value && !unlinking.value,
            ) {
                Text("Refresh device list")
            }
        }
    }

    if (showInfo.value) {
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("Got it") } },
            title = { Text("Sync your own devices") },
            text = {
                Text(
                    "Quarilix Touch turns a phone or tablet you own into a mouse, keyboard, and trackpad for the Mac or Windows PC it is linked with. Use it only on devices you own, and only on a trusted local network.\n\nTo link a phone or tablet, install Quarilix Touch on that device, sign in to the same Quarilix account, and choose \u201CLink this Mac\u201D or \u201CLink this PC\u201D in the Quarilix menu-bar app. The browser, Quarilix Drive, and linked-device list are available on Mac and Windows only.\n\nAndroid can receive paste-applied clipboard text from your Mac or Windows PC. It does not use a hardware keyboard as a desktop Mac input source, and it does not copy Android clipboard contents back to the desktop."
                )
            },
        )
    }

    // Clearing deviceToUnlink closes the dialog before the revoke starts; the device is captured
    // in the closure, so the coroutine still knows which one to revoke.
    deviceToUnlink.value?.let { device ->
        AlertDialog(
            onDismissRequest = { deviceToUnlink.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deviceToUnlink.value = null
                    scope.launch {
                        unlinking.value = true
                        message.value = null
                        try {
                            account.revokeDevice(device)
                            // Drops only the revoked id from the local list. If the list was never
                            // loaded it stays null.
                            devices.value = devices.value?.filterNot { it.id == device.id }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            // On failure the list is left unchanged, since whether the server
                            // removed the device is unknown.
                            message.value = "Couldn’t unlink this device. Refresh the list and try again."
                        } finally {
                            unlinking.value = false
                        }
                    }
                }) { Text("Unlink") }
            },
            dismissButton = { TextButton(onClick = { deviceToUnlink.value = null }) { Text("Cancel") } },
            title = { Text("Unlink ${device.name}?") },
            text = { Text("It will sign out of Quarilix Touch and stop sharing files through this account. Your files and account remain available.") },
        )
    }
}

@Composable
private fun LinkedDeviceRow(
    device: LinkedDevice,
    enabled: Boolean,
    onUnlink: () -> Unit,
) {
    // A zero or negative timestamp counts as unknown and hides the "Linked" line. Otherwise it is
    // formatted as a medium date in the default locale.
    val linkedDate = device.linkedAtMs.takeIf { it > 0 }
        ?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }
    // Any platform string other than the three listed, including different casing, shows the
    // generic label.
    val platform = when (device.platform) {
        "android" -> "Android"
        "macos" -> "Mac"
        "windows" -> "Windows"
        else -> "Linked device"
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = AccountColors.surface,
        border = BorderStroke(1.dp, AccountColors.outline),
    ) {
        Row(modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text column take the remaining width, so long names wrap and the
            // Unlink button stays at the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(device.name, fontWeight = FontWeight.SemiBold)
                // The current device gets a suffix, for example "Mac · This device".
                Text(
                    if (device.isCurrent) "$platform · This device" else platform,
                    color = AccountColors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                linkedDate?.let { Text("Linked $it", style = MaterialTheme.typography.bodySmall) }
            }
            // Disabled while loading or unlinking, so no new confirmation can be opened during
            // either one.
            TextButton(onClick = onUnlink, enabled = enabled) { Text("Unlink") }
        }
    }
}
