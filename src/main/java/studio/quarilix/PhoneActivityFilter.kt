/*
 * Filters receipts for the activity list: Received keeps only status "Opened", Sent keeps every
 * other status, and All keeps everything.
 */
package studio.quarilix

internal enum class PhoneActivityFilter(val label: String) {
    All("All"),
    Sent("Sent"),
    Received("Received");

    fun includes(receipt: Receipt): Boolean = when (this) {
        All -> true
        Sent -> receipt.status != "Opened"
        Received -> receipt.status == "Opened"
    }
}
