/*
 * Supplies two composable lambdas, scoped to a Row, that each render a single Text built from a
 * localized string resource.
 */
package studio.quarilix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object PairingScannerLabels {
    /**
     * The chevron and spaces are concatenated in code, so they appear in every locale's header
     * text.
     */
    internal val headerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹  " + stringResource(R.string.pairing_scan_header),
        )
    }
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pairing_scan_back),
        )
    }
}
