package studio.quarilix.android

import androidx.compose.runtime.Composable

/** Advertising hooks used by the Android app. */
internal interface AndroidAdvertising {
    /** Reports that a send has ended, with whether it counts as eligible. */
    fun onSuccessfulSendExit(eligible: Boolean)

    /** Draws the banner. */
    @Composable
    fun Banner(visible: Boolean, showPrivacyChoices: Boolean = false)
}
