// Stand-in for Google's User Messaging Platform (com.google.android.ump). Consent is kept in this app's
// preferences: the first update makes it required, and a consent or privacy-options form dismisses at once
// with consent obtained. Ads may be requested once consent is obtained.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val consent = getConsentInformation(activity)
        if (consent.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) consent.obtain()
        listener.onConsentFormDismissed(null)
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        getConsentInformation(activity).obtain()
        listener.onConsentFormDismissed(null)
    }
}

class ConsentInformation internal constructor(context: Context) {
    enum class ConsentStatus { UNKNOWN, REQUIRED, OBTAINED }

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED }

    private val prefs = context.getSharedPreferences("ump-stand-in", Context.MODE_PRIVATE)

    val consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", null) ?: ConsentStatus.UNKNOWN.name)

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (consentStatus == ConsentStatus.UNKNOWN) PrivacyOptionsRequirementStatus.UNKNOWN
        else PrivacyOptionsRequirementStatus.REQUIRED

    fun canRequestAds() = consentStatus == ConsentStatus.OBTAINED

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) {
        if (consentStatus == ConsentStatus.UNKNOWN) prefs.edit().putString("status", ConsentStatus.REQUIRED.name).commit()
        onSuccess()
    }

    internal fun obtain() {
        prefs.edit().putString("status", ConsentStatus.OBTAINED.name).commit()
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}
