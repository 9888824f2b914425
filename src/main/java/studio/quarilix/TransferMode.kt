/*
 * Lists the two ways a transfer can run, cable or wireless.
 */
package studio.quarilix

enum class TransferMode { Cable, Wireless }
