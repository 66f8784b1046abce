/*
 * Runs the Google UMP consent flow on the tracked activity. It requests consent info, loads the
 * form if one is available, shows the form only when consent is required, and passes each outcome
 * to a callback as a numeric code. Codes 100 and 101 come from the info request or a missing form.
 * The 200 codes come from a load error or a status that needs no form. The 300 codes come from
 * showing the form. ActivityTracker.activity must be non-null at every step, since each use is
 * force-unwrapped.
 */
package com.pridavo.sdk.business.ads

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper

object ConsentManager {

    /**
     * This is the entry point. It does nothing when the manifest meta-data has no AdMob
     * application id.
     */
    fun requestConsent() {
        // Skip consent when no AdMob application id is configured.
        if (ResourceHelper.getActivityMetaData("com.google.android.gms.ads.APPLICATION_ID").isEmpty()) return
        // Only show-stage results reach the app event log; reportConsentResult drops earlier
        // codes.
        requestConsentInfo(::reportConsentResult)
    }

    /**
     * Reports the outcomes of showing the consent form (300-399).
     */
    private fun reportConsentResult(code: Int) {
        // For example, 301 is logged as tab_a, while 202 or 100 return here without logging.
        if (code < 300 || code >= 400) return
        SdkCore.pushManager.logAppEvent("js_consent", mapOf("tab_a" to code))
    }

    fun requestConsentInfo(
        doBackCall: (Int) -> Unit
    ) {
        val params = ConsentRequestParameters.Builder().build()
        // Both the consent-information lookup and the update request use the tracked activity.
        val consentInformation = UserMessagingPlatform.getConsentInformation(ActivityTracker.activity!!)
        consentInformation.requestConsentInfoUpdate(
            ActivityTracker.activity!!,
            params,
            { loadForm(consentInformation, doBackCall) },
            { fe -> onRequestError(doBackCall, fe) }
        )
    }

    private fun onRequestError(doBackCall: (Int) -> Unit, fe: FormError) {
        ErrorReporter.reportException(Exception("consent::request err-${fe.message}"))
        doBackCall(100)
    }

    private fun loadForm(
        consentInformation: ConsentInformation,
        doBackCall: (Int) -> Unit
    ) {
        // Code 101 ends the flow before any form is loaded.
        if (!consentInformation.isConsentFormAvailable) {
            doBackCall(101)
            return
        }
        UserMessagingPlatform.loadConsentForm(
            ActivityTracker.activity!!,
            { cf -> showForm(consentInformation, doBackCall, cf) },
            { fe -> onLoadError(doBackCall, fe) }
        )
    }

    private fun showForm(
        consentInformation: ConsentInformation,
        doBackCall: (Int) -> Unit,
        cf: ConsentForm
    ) {
        // The log message is built inside the lambda, so the status string is only formatted if
        // Napier emits it.
        Napier.d { describeLoadStatus(consentInformation) }
        // Only REQUIRED shows the form. OBTAINED, NOT_REQUIRED and UNKNOWN report 201, 202 and 203
        // without showing it, even though the form was already loaded.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED -> {
                cf.show(ActivityTracker.activity!!) { fe ->
                    onFormShown(doBackCall, consentInformation, fe)
                }
            }
            ConsentInformation.ConsentStatus.UNKNOWN -> doBackCall(203)
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> doBackCall(202)
            ConsentInformation.ConsentStatus.OBTAINED -> doBackCall(201)
        }
    }

    private fun describeLoadStatus(consentInformation: ConsentInformation) =
        "doConsent loadConsentForm-${consentInformation.consentStatus}"

    private fun onLoadError(doBackCall: (Int) -> Unit, fe: FormError) {
        ErrorReporter.reportException(Exception("consent::load err-${fe.message}"))
        doBackCall(200)
    }

    private fun onFormShown(
        doBackCall: (Int) -> Unit,
        consentInformation: ConsentInformation,
        fe: FormError?,
    ) {
        // A show error reports 300 and skips the status check below.
        if (fe != null) {
            ErrorReporter.reportException(Exception("consent::show err-${fe.message}"))
            doBackCall(300)
            return
        }

        Napier.d { describeShowStatus(consentInformation) }
        // The status is read again after the form closes. OBTAINED gives 301, and any other status
        // gives 302.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.OBTAINED -> doBackCall(301)
            else -> doBackCall(302)
        }
    }

    private fun describeShowStatus(consentInformation: ConsentInformation) =
        "doConsent show-${consentInformation.consentStatus}"

}
