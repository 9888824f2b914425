/*
 * Lists three account pages, each with title text; Devices shows "My devices".
 */
package studio.quarilix.android

internal enum class AccountPage(val title: String) {
  Account("Account"),
  Plans("Plans"),
  Devices("My devices");
}
