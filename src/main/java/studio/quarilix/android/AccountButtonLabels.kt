/*
 * Fixed-text labels for buttons and a title, each wrapped as a composable lambda so it can be
 * passed straight into a content slot; all but one take a RowScope receiver to fit a button's
 * content slot.
 */
package studio.quarilix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToQuarilixLabel: @Composable RowScope.() -> Unit = { Text("Back to Quarilix") }

internal val aboutLabel: @Composable RowScope.() -> Unit = { Text("About") }

internal val accountAndPlanLabel: @Composable RowScope.() -> Unit = { Text("Account & plan") }

internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = { Text("Privacy policy") }

/**
 * This is the only label without a RowScope receiver, so it fits a plain composable slot rather
 * than a button's row content.
 */
internal val accountAndPlanTitle: @Composable () -> Unit = { Text("Account & plan") }

internal val cancelLinkingLabel: @Composable RowScope.() -> Unit = { Text("Cancel linking") }

internal val unlinkThisDeviceLabel: @Composable RowScope.() -> Unit = { Text("Unlink this device") }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }
