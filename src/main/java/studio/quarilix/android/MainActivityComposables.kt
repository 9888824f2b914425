package studio.quarilix.android

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Passing false for enabled lets back presses reach other handlers instead of onBack.
 */
internal object MainActivityComposables {
    // Back handler that is enabled or disabled by the caller.
    internal val backNavigation: @Composable (Boolean, () -> Unit) -> Unit = { enabled, onBack ->
        BackHandler(
            enabled = enabled,
            onBack = onBack,
        )
    }
}
