/*
 * Categories that allowanceFailure maps service statuses and error codes into.
 */
package studio.quarilix.android

enum class AllowanceFailure {
    Disabled,
    LegacyMissing,
    LinkRequired,
    Limit,
    ReservationUnavailable,
    Unexpected,
}
