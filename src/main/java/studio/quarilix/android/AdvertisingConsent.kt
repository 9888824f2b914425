/*
 * Groups four consent flags into one immutable value with structural equality.
 */
package studio.quarilix.android

internal data class AdvertisingConsent(
  val canRequestAds: Boolean,
  val consentRequired: Boolean,
  val privacyOptionsRequired: Boolean,
  val updated: Boolean,
)
