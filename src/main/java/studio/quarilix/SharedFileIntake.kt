/*
 * Tracks files handed in from a share: preparing, ready with a file list, or failed with a
 * message.
 */
package studio.quarilix

sealed interface SharedFileIntake {
    data object Preparing : SharedFileIntake
    data class Ready(val files: List<TransferFile>) : SharedFileIntake
    data class Failed(val message: String) : SharedFileIntake
}
