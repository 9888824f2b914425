/*
 * Holds fixed composable lambdas for a device-pairing UI: titles with no receiver, button labels
 * with a RowScope receiver to fit row-based content slots, and card bodies with a ColumnScope
 * receiver that stack two styled Text lines. Each is a val created once, so callers share the same
 * lambda instances.
 */
package studio.quarilix

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object PairingSlotContent {
val selectDeviceTitle: @Composable () -> Unit = {
        Text("Select a device")
    }
    
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    
    val connectButtonText: @Composable RowScope.() -> Unit = {
        Text("Connect")
    }
    
    val allowAccessButtonText: @Composable RowScope.() -> Unit = {
        Text("Allow access")
    }
    
    val cancelConnectionButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel connection")
    }
    
    /**
     * Unlike the other labels, sets its own color and size, which override what an enclosing
     * button would supply.
     */
    val pasteCodeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Paste code",
            color = PhoneBlue,
            fontSize = 13.sp
        )
    }
    
    val searchAgainButtonText: @Composable RowScope.() -> Unit = {
        Text("Search again")
    }
    
    val enterPairingCodeTitle: @Composable () -> Unit = {
        Text("Enter pairing code")
    }
    
    val codeFromOtherDeviceTitle: @Composable () -> Unit = {
        Text("Code from the other device")
    }
    
    /**
     * Draws nothing, for slots that need a composable but should stay blank.
     */
    val emptyContent: @Composable () -> Unit = {
    }
    
    /**
     * Same text as cancelButtonText but a separate value, so either can change alone.
     */
    val cancelConnectDialogButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    
    val bothDirectionsCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "One connection, both directions",
            color = PhoneBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Either device can send or receive after pairing.",
            color = PhoneBlue,
            fontSize = 13.sp
        )
    }
    
    /**
     * Heading and body are both 14sp, so only weight and color tell them apart.
     */
    val needOtherPinContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Need the other device’s PIN?",
            color = PhoneInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "On that device, open Connect and choose Show my code.",
            color = PhoneMuted,
            fontSize = 14.sp
        )
    }
}
