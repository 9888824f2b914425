@file:Suppress("ktlint:standard:filename")

package studio.quarilix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PlanAllowanceUiKt` {
    internal val `lambda$-1608402269`: @Composable RowScope.() -> Unit = {
        Text("Check allowance")
    }
    /**
     * Same text as the lambda above, but held as a separate instance with its own identity.
     */
    internal val `lambda$-1592075759`: @Composable RowScope.() -> Unit = {
        Text("Check allowance")
    }
    internal val `lambda$2090194777`: @Composable RowScope.() -> Unit = {
        Text("Check reward")
    }
}
