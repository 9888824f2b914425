/*
 * Models allowance lookup outcomes; only Available carries an AllowanceSnapshot, the rest are
 * stateless singletons.
 */
package studio.quarilix.android

sealed interface AllowanceState {
    data object LinkRequired : AllowanceState
    data object Disabled : AllowanceState
    data object Checking : AllowanceState
    data object Unavailable : AllowanceState
    data class Available(val snapshot: AllowanceSnapshot) : AllowanceState
}
