package studio.quarilix.android

/**
 * Persists the settlement marker with `completed` advanced, then settles it.
 * A failed local save only sets a message; settling still goes ahead.
 */
internal suspend fun AndroidAllowance.reserveAndDeliverStep(
    s: AndroidAllowance.PendingSettlement,
    completed: Boolean,
    allowance: AndroidAllowance,
    secret: String,
): Boolean {
    // The marker to persist is the in-memory one with `completed` advanced.
    val marker = s.copy(completed = completed)
    // A save exception is caught here so settling still runs.
    try {
        allowance.writeSettlement(marker)
    } catch (e: Exception) {
        allowance.settlementMessage = "The transfer allowance couldn’t be saved locally."
    }
    // Settles with the marker just written, so the stored and settled state agree even when saving
    // failed.
    return allowance.settle(secret, marker)
}
