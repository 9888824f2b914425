/*
 * Pairs a message text with an error flag that defaults to false.
 */
package studio.quarilix

data class TransferNotice(val message: String, val error: Boolean = false)
