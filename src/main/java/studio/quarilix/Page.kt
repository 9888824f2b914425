/*
 * Lists the app's five pages, each with its display label and the symbol shown for it.
 */
package studio.quarilix

internal enum class Page(val label: String, val symbol: Symbol) {
    Home("Home", Symbol.Home),
    Transfer("Transfer", Symbol.Link),
    Activity("Activity", Symbol.Activity),
    Help("Help", Symbol.Help),
    Settings("Settings", Symbol.Settings)
}
