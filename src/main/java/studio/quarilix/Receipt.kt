/*
 * Records one transfer as a name, a status text and its mode.
 */
package studio.quarilix

data class Receipt(val name: String, val status: String, val mode: TransferMode)
