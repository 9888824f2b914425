@file:Suppress("ktlint:standard:filename")

package studio.quarilix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object `ComposableSingletons$PairingScannerActivityKt` {
    /**
     * The chevron prefix is added here in code, not held in the string resource.
     */
    internal val `lambda$1729826873`: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹  " + stringResource(R.string.pairing_scan_header),
        )
    }
    /**
     * The label is resolved from resources for the current locale.
     */
    internal val `lambda$-1649528022`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pairing_scan_back),
        )
    }
}
