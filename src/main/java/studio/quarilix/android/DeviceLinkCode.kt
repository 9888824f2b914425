/*
 * Shows a linking code as a row of character tiles with a copy button, and supplies the
 * instruction step for entering that code on a phone. DeviceLinkCode emits the row and the button
 * as two sibling composables, so the caller's container decides how they are laid out.
 */
package studio.quarilix.android

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun DeviceLinkCode(code: String) {
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .clearAndSetSemantics { contentDescription = "Linking code: $code" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        code.forEach { ch ->
            if (ch == '-') {
                Text("\u2013", color = AccountColors.onSurfaceVariant)
            } else {
                Box(
                    Modifier.weight(1f).heightIn(min = 42.dp).background(AccountColors.secondaryContainer, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(ch.toString(), color = AccountColors.onSurface, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
    TextButton(onClick = {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Quarilix linking code", code))
    }) { Text("Copy linking code") }
}

@Composable
internal fun PhoneApprovalStep() {
    // The step number is passed as the string "2".
    AccountLinkStep(
        "2",
        "Approve on your iPhone",
        "In Quarilix, tap Connect \u2192 Link a device. Sign in, then paste or type this device\u2019s code and approve it."
    )
}
