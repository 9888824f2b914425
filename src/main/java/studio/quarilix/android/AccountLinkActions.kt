/*
 * Chooses the account-link controls from the DevicePanel value: a link check, a start-linking
 * step, the pending code with its expiry, or the linked plan with refresh and unlink. Each button
 * launches its suspend action on the caller's scope with the shared account object. The account's
 * working flag and the allowance's sending and rewarding flags control the buttons. Any account
 * issue is shown after whichever branch ran.
 */
package studio.quarilix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Draws the account-link actions of the plan screen for each device panel state and the issue line below them.
@Composable
internal fun AccountLinkActions(
    account: DeviceAccount,
    scope: CoroutineScope,
    panel: DevicePanel,
    entitlement: DeviceEntitlement?,
) {
    when (panel) {
        DevicePanel.Initial -> {
            // Until an issue is recorded, Initial shows only the progress text. Once an issue is
            // set, a Check link button replaces it so the user can rerun the check, and the issue
            // text appears below that button.
            if (account.issue == null) {
                Text("Checking this device’s account link…")
            } else {
                AccountAction(
                    "Check link",
                    account.working,
                    { scope.launch { checkAccountLink(account) } },
                )
            }
        }
        DevicePanel.Unlinked -> {
            AccountLinkStep(
                "1",
                "Get a code on this device",
                "Generate an 8-character code to use your iPhone’s transfer allowance.",
            )
            AccountAction(
                "Link this device",
                account.working,
                { scope.launch { startAccountLink(account) } },
            )
            PhoneApprovalStep()
        }
        is DevicePanel.Pending -> {
            AccountLinkStep(
                "1",
                "Copy this device’s code",
                "Copy the code or type it on your iPhone.",
            )

            DeviceLinkCode(panel.userCode)

            // The expiry epoch milliseconds are formatted in the default locale's SHORT time
            // style, so only the time of day is shown, without a date.
            Text(
                "Expires at ${
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(panel.expiresAtMs))
                }.",
            )
            PhoneApprovalStep()
            AccountAction(
                "Check approval",
                account.working,
                { scope.launch { checkLinkApproval(account) } },
            )
            // Enabled only when the account is idle and the allowance is neither sending nor
            // rewarding, so the link can't end while another request is in flight.
            OutlinedButton(
                onClick = { scope.launch { cancelAccountLink(account) } },
                enabled = !account.working &&
                    !account.allowance.sending &&
                    !account.allowance.rewarding,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Cancel linking")
            }
        }
        is DevicePanel.Linked -> {
            // When entitlement is null, the period-end line is skipped and only the manage text
            // and buttons remain.
            entitlement?.let { entitlement ->
                Text(
                    "Current period ends ${
                        DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                        )
                            .format(Date(entitlement.expiresAtMs))
                    }.",
                )
            }
            Text("Manage your plan in Quarilix on your iPhone.")
            AccountAction(
                "Refresh plan",
                account.working || account.allowance.sending,
                { scope.launch { refreshAccountLinkAndAllowance(account) } },
            )
            // Uses the same three-flag condition as Cancel linking, so unlinking can't start while
            // the account is working or the allowance is sending or rewarding.
            OutlinedButton(
                onClick = { scope.launch { unlinkAccountLink(account) } },
                enabled = !account.working &&
                    !account.allowance.sending &&
                    !account.allowance.rewarding,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Unlink this device")
            }
        }
    }
    // The issue line sits outside the when, so it appears under every panel state. The polite live
    // region lets accessibility services announce a new issue without interrupting current speech.
    account.issue?.let { issue ->
        Text(
            issue,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}
