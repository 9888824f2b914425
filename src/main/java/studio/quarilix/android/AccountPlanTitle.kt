/*
 * Supplies small Compose pieces for the account screens: a back-style title button, a helper that
 * starts an account refresh, and a canvas-drawn profile icon. The button shows the title of the
 * AccountPage held in the caller's MutableState and hands clicks to the caller's callback.
 */
package studio.quarilix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading state.value during composition makes the button recompose whenever the caller swaps the
 * page, so the title follows navigation.
 */
@Composable
internal fun AccountPlanTitleButton(
    onClick: () -> Unit,
    state: MutableState<AccountPage>,
) = Box(contentAlignment = Alignment.TopStart) {
    TextButton(onClick = onClick) {
        Text(
            "‹  ${state.value.title}",
            color = AccountColors.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun launchAccountSync(
    scope: CoroutineScope,
    account: DeviceAccount,
) {
    // launch returns at once and its Job is dropped, so the refresh can only be stopped by
    // cancelling the whole scope.
    scope.launch { account.refresh() }
}

@Composable
fun AccountProfileIcon(modifier: Modifier = Modifier) {
    Box(
        modifier.background(AccountColors.secondaryContainer, RoundedCornerShape(19.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Outlined head and shoulders
        Canvas(Modifier.size(24.dp)) {
            val tint = AccountColors.primary
            val stroke = Stroke(2.dp.toPx())
            // The head radius is 15% of the width, centred at 31% of the height; on the 24dp
            // canvas that is 3.6dp at y 7.44dp.
            drawCircle(tint, radius = size.width * .15f, center = Offset(center.x, size.height * .31f), style = stroke)
            // This draws the upper half of an oval, starting at 180° and sweeping 180°. The oval
            // spans 19% to 81% of the width, so it sits centred. Its top is at 59% of the height
            // and its midline at 81.5%, so the arc stays inside the canvas.
            drawArc(
                tint,
                180f,
                180f,
                false,
                Offset(size.width * .19f, size.height * .59f),
                Size(size.width * .62f, size.height * .45f),
                style = stroke
            )
        }
    }
}
