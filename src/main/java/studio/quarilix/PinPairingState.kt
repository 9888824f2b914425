/*
 * Models PIN pairing as a closed set of steps: idle, hosting, awaiting approval, entering a PIN
 * with the remaining attempts (starting at PIN_ATTEMPT_LIMIT), confirming, connecting or failed.
 */
package studio.quarilix

sealed interface PinPairingState {
    data object Idle : PinPairingState
    data class Hosting(val message: String? = null) : PinPairingState
    data object AwaitingApproval : PinPairingState
    data class EnterPin(
        val deviceName: String,
        val attemptsRemaining: Int = PIN_ATTEMPT_LIMIT,
    ) : PinPairingState
    data class Confirm(val pin: String) : PinPairingState
    data object Connecting : PinPairingState
    data class Failed(val message: String) : PinPairingState
}
