/*
 * Decides, per player, whether an age or consent flow must be shown, and runs it. showCoppa first
 * waits in postInitialized until the session is initialized. showCoppaInternal then branches on
 * the status stored through TosDataManager, sometimes refreshing it from the server with
 * requestCoppaStatus. The flow moves between AgeDialog, a web page (CoppaEmailContents inside
 * WebView) and plain alert dialogs, and reports OPENED, CLOSED or FAILED to the caller's listener.
 * Feature switches, country lists, adult ages and the server URL are all read as session values
 * through getUrl. isAddedQueue marks a pending wait on the session queue, while
 * registerFailedDialog and the main-looper handler let setDialogVisible hide and re-show the
 * registration error dialog.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.Button
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.tos.CrashReporter
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.uiview.tos.TosNetwork
import com.zalvovan.util.Utils
import java.lang.ref.SoftReference
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Held as a single object so the queue flag, the handler and the error dialog reference are shared
 * by every call into the flow.
 */
object CoppaManager {
    /**
     * @hide
     */
    @JvmField
    internal val TAG = CoppaManager::class.java.simpleName

    /**
     * Offsets subtracted from the base error codes in registerChildAgreedStatusErrorMessage. For
     * example, ERROR_CODE_NETWORK_ERROR - API_CODE_REGISTER_STATUS gives -5103113.
     */
    private const val API_CODE_REGISTER_STATUS = 100
    private const val API_CODE_REQUEST_STATUS = 200

    private const val ERROR_CODE_JSON_PARSING_FAILED = -5103004
    private const val ERROR_CODE_NETWORK_ERROR = -5103013
    private const val ERROR_CODE_SERVER_FAILED = -5103014

    /**
     * Server resultCode for a registration that is already present; registerChildAgreedStatus
     * treats it the same as success.
     */
    private const val RESULT_ALREADY_EXIST = 1002

    /**
     * Status values stored per player. Values 1 to 5 are the only server states showCoppaInternal
     * keeps after a channel load (range check in the STATUS_CHANNEL_LOAD_COMPLETED branch). Values
     * 6 and 7 are local markers, written by loadStatusWhenChannelLoaded and by the age dialog.
     */
    private const val STATUS_NONE = 1
    private const val STATUS_ADULT_AND_AGREED = 2
    private const val STATUS_CHILD_AND_NOT_CONFIRM = 3
    private const val STATUS_CHILD_AND_AGREED = 4
    private const val STATUS_CHILD_AND_PARENT_CANCELED = 5
    private const val STATUS_CHANNEL_LOAD_COMPLETED = 6
    private const val STATUS_CHILD_AGE_SELECTED = 7

    /**
     * Bound to the main looper and used to open the WebView and to delay re-showing the error
     * dialog.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a postInitialized callback waits in the session queue; a new, non-queued call
     * made during that time is rejected.
     */
    private var isAddedQueue = false
    /**
     * Set only when the error dialog is actually shown, and cleared in its dismiss listener.
     */
    private var registerFailedDialog: SoftReference<AlertDialog>? = null
    /**
     * Kept as a field so setDialogVisible can cancel a pending show with removeCallbacks before
     * posting a new one.
     */
    private val showRegisterFailedDialog = Runnable { registerFailedDialog?.get()?.show() }

    /**
     * @hide
     */
    fun showCoppa(listener: TermsOfServiceEventListener?) {
        // The listener only receives FAILED when the session cannot be made ready; otherwise the
        // outcome is left to showCoppaInternal.
        postInitialized({ isInitialized ->
            if (isInitialized) {
                showCoppaInternal(listener)
            } else {
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
        })
    }

    /**
     * @hide
     */
    private fun postInitialized(runnable: (Boolean) -> Unit, isCalledInQueue: Boolean = false) {
        // The checks run in order: no activity, age dialog already up, queued call with an
        // uninitialized session, duplicate request, then waiting on the session. Each failing
        // check answers false exactly once.
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            Log.e(TAG, "Activity is null")
            runnable(false)
            return
        }

        if (AgeDialog.isShowing()) {
            Log.w(TAG, "Terms of service view is progress.")
            runnable(false)
            return
        }

        val sessionImpl = SessionImpl.getInstance()
        val status = sessionImpl.status

        // A call coming back from the session queue needs a status at or above INITIALIZED.
        // Otherwise initialization did not succeed, so false is delivered on the UI thread and the
        // wait flag is dropped.
        if (isCalledInQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants")
            activity.runOnUiThread { runnable(false) }
            isAddedQueue = false
            return
        }

        // A second caller arriving while a callback is queued gets false. The queued callback
        // still runs later, because it re-enters with isCalledInQueue set to true.
        if (!isCalledInQueue && isAddedQueue) {
            Log.e(TAG, "Terms of service is progress.")
            runnable(false)
            isAddedQueue = false
            return
        }

        // NONE queues the callback and starts initialization, while INITIALIZING only queues it.
        // Either way the queued runnable re-enters this method with isCalledInQueue = true.
        if (status == SessionStatus.NONE) {
            Log.d(TAG, "session not initialized. waiting...")
            isAddedQueue = true
            sessionImpl.queue.add(Runnable { postInitialized(runnable, true) })
            sessionImpl.initialize()
            return
        } else if (status == SessionStatus.INITIALIZING) {
            Log.d(TAG, "session initialing.. waiting...")
            isAddedQueue = true
            sessionImpl.queue.add(Runnable { postInitialized(runnable, true) })
            return
        }

        // The session is ready, so the wait flag is cleared before the caller continues.
        isAddedQueue = false
        runnable(true)
    }

    /**
     * @hide
     */
    internal fun showCoppaInternal(listener: TermsOfServiceEventListener?) {
        // The stored status is keyed by the current player ID, so switching players gives a
        // separate state.
        val coppaStatus = getCoppaStatus()
        Log.v(TAG, "coppaStatus : $coppaStatus")

        when (coppaStatus) {
            // A fresh player is saved as adult when neither feature is on, or when the country is
            // outside the COPPA list and inside the age-gate restricted list. Otherwise the age
            // dialog is shown.
            STATUS_NONE -> {
                if (!isCoppaEnabled && !isAgeGateEnabled) {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    CrashReporter.reportPlatformLog("[COPPA] Disabled.", -5103001)
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                } else if ((isCoppaEnabled && isCoppaTargetCountry) || (isAgeGateEnabled && !isAgeGateRestrictedCountry)) {
                    showCppAge(listener)
                } else {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    CrashReporter.reportPlatformLog("[COPPA] Not target country : ${SessionImpl.getInstance().countryCode}", -5103002)
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                }
            }
            STATUS_ADULT_AND_AGREED -> {
                listener?.onEvent(TermsOfServiceState.CLOSED)
            }
            STATUS_CHILD_AND_NOT_CONFIRM -> {
                showCppEmail(listener, getCoppaAge())
            }
            // A child who already agreed is re-checked on the server only to detect a parent
            // cancel. Any failure or other state closes normally.
            STATUS_CHILD_AND_AGREED -> {
                requestCoppaStatus { result, state, _ ->
                    if (result.isSuccess && state == STATUS_CHILD_AND_PARENT_CANCELED) {
                        saveCoppaStatus(state)
                        showCppParentCanceled(listener)
                    } else {
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    }
                }
            }
            STATUS_CHILD_AND_PARENT_CANCELED -> {
                showCppParentCanceled(listener)
            }
            // After a channel load, a server state from 1 to 5 is saved; anything else, including
            // -1 on failure, resets to NONE. The recursive call cannot land here again, because
            // the saved value is never 6.
            STATUS_CHANNEL_LOAD_COMPLETED -> {
                requestCoppaStatus { result, state, _ ->
                    if (result.isSuccess && state in STATUS_NONE..STATUS_CHILD_AND_PARENT_CANCELED) {
                        saveCoppaStatus(state)
                    } else {
                        saveCoppaStatus(STATUS_NONE)
                    }
                    showCoppaInternal(listener)
                }
            }
            // The age was picked but consent was not confirmed. Only a server state of 4 closes
            // the flow; otherwise the e-mail page reopens with the stored age.
            STATUS_CHILD_AGE_SELECTED -> {
                requestCoppaStatus { result, state, _ ->
                    if (result.isSuccess && state == STATUS_CHILD_AND_AGREED) {
                        saveCoppaStatus(state)
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    } else {
                        showCppEmail(listener, getCoppaAge())
                    }
                }
            }
            else -> {
                // An unknown stored value is reset to NONE, so the next showCoppa call starts the
                // flow over.
                saveCoppaStatus(STATUS_NONE)
                CrashReporter.reportPlatformLog("[COPPA] Status is invalid : $coppaStatus", -5103004)
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
        }
    }

    /**
     * @hide
     */
    private fun showCppAge(listener: TermsOfServiceEventListener?, isFromShowCppEmail: Boolean = false) {
        // isFromShowCppEmail is true only when the e-mail page sends the user back. It keeps
        // OPENED from being reported twice.
        val activity = ActivityManager.getInstance().activity
        AgeDialog.show(activity, listener = object : AgeDialog.Listener {
            override fun onOpened() {
                // Coming back from the e-mail page, the age view was already reported as opened
                if (!isFromShowCppEmail) listener?.onEvent(TermsOfServiceState.OPENED)
            }

            override fun onFailed() {
                listener?.onEvent(TermsOfServiceState.FAILED)
            }

            // An adult is saved and closes; a COPPA child's age and status are saved before the
            // e-mail page; an age-gate child keeps the dialog open while its agreement is registered.
            override fun onClosed(birthDate: String, age: Int): Boolean {
                // The threshold depends on which feature applies. For example, with isCoppa false
                // and no ageGateAdultAge value, the threshold is 13, so age 12 goes to
                // registration and age 13 is saved as adult.
                val isCoppa = isCoppaEnabled && isCoppaTargetCountry
                if (age >= (if (isCoppa) getCoppaAdultAgeByCountry() else getAgeGateAdultAge())) {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                    return false
                }
                // The age and status are stored before the page opens, so a restart resumes at
                // STATUS_CHILD_AGE_SELECTED with the same age.
                if (isCoppa) {
                    saveCoppaAge(age)
                    saveCoppaStatus(STATUS_CHILD_AGE_SELECTED)
                    showCppEmail(listener, age, true)
                    return false
                }
                // The dialog shows progress while the request runs. On failure the progress is
                // turned off and the error dialog appears over the still-open age dialog, so the
                // user can try again.
                AgeDialog.setProgress(true)
                registerChildAgreedStatus { isRegistered, errorMessage ->
                    if (isRegistered) {
                        saveCoppaStatus(STATUS_CHILD_AND_AGREED)
                        AgeDialog.dismiss()
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    } else {
                        AgeDialog.setProgress(false)
                        showRegisterFailedDialog(errorMessage)
                    }
                }
                return true
            }
        })
    }

    /**
     * @hide
     */
    internal fun showRegisterFailedDialog(errorMessage: String) {
        // runOnUiThread is used because this is called from a network callback. The message
        // combines a localized text with the code string built by
        // registerChildAgreedStatusErrorMessage.
        val activity = ActivityManager.getInstance().activity
        activity.runOnUiThread {
            val onViewContext = activity.baseContext
            val message = "${onViewContext.getString(R.string.nm_tos_coppa_unexpected_error)}\n$errorMessage"
            val okText: String = onViewContext.getString(R.string.nm_tos_coppa_ok)

            val alertDialog = AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(okText) { dialog, _ -> dialog?.dismiss() }
                .setOnDismissListener {
                    // Dropping the reference on dismiss stops setDialogVisible from showing a
                    // closed dialog again.
                    registerFailedDialog?.clear()
                    registerFailedDialog = null
                }
                .create()
            // The button exists only once the dialog is shown, so its caps style is set in the
            // show listener.
            alertDialog.setOnShowListener { dialog ->
                val button: Button? = (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEUTRAL)
                button?.setAllCaps(false)
            }

            // The reference is stored only when the dialog really shows; a finishing activity gets
            // no dialog and no stored reference.
            if (!activity.isFinishing) {
                registerFailedDialog = SoftReference(alertDialog)
                alertDialog.show()
            }
        }
    }

    /**
     * @hide
     */
    internal fun showCppEmail(listener: TermsOfServiceEventListener?, coppaAge: Int, isFromShowCppAge: Boolean = false) {
        // Read once into a local, because the getter reads session values on every access.
        val coppaUrl = coppaUrl
        if (!coppaUrl.isNullOrEmpty()) {

            val gameCode = Configuration.getGameCode()
            val playerId = SessionImpl.getInstance().playerID
            val language = Locale.getDefault().toString()
            val countryCode = SessionImpl.getInstance().countryCode
            // Locale.US keeps the %d age in ASCII digits whatever the device language. The page
            // also receives the current default locale as the language value.
            val url = String.format(Locale.US, "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d", coppaUrl, gameCode, playerId, language, countryCode, coppaAge)
            Log.v(TAG, "url : $url")

            // The WebView is opened from the main looper.
            handler.post {
                WebView.contents(CoppaEmailContents(url, isFromShowCppAge, object : CoppaEmailContents.Listener {
                    override fun onReportPlatformLog(message: String, errorReasonCode: Int) {
                        CrashReporter.reportPlatformLog(message, errorReasonCode)
                    }

                    override fun onReportHandledException(e: Exception) {
                        CrashReporter.reportException(e)
                    }

                }))
                    .listener(object : OnWebViewEventListener {
                        override fun onEvent(state: WebViewState, result: WebViewResult) {
                            when (state) {
                                // When arriving from the age dialog, OPENED was already reported
                                // there, so it is not sent again.
                                WebViewState.OPENED -> {
                                    if (!isFromShowCppAge) {
                                        listener?.onEvent(TermsOfServiceState.OPENED)
                                    }
                                }
                                WebViewState.CLOSED -> {
                                    val resultCode = result.resultCode
                                    // RESULT_OK returns to the age dialog, with the flag set so it
                                    // does not report OPENED again. RESULT_AGREED stores status 4
                                    // and closes; any other code fails.
                                    if (resultCode == Activity.RESULT_OK) {
                                        showCppAge(listener, true)
                                    } else if (resultCode == CoppaEmailContents.RESULT_AGREED) {
                                        saveCoppaStatus(STATUS_CHILD_AND_AGREED)
                                        listener?.onEvent(TermsOfServiceState.CLOSED)
                                    } else {
                                        listener?.onEvent(TermsOfServiceState.FAILED)
                                    }
                                }
                                WebViewState.FAILED -> {
                                    listener?.onEvent(TermsOfServiceState.FAILED)
                                }
                                else -> {}
                            }
                        }
                    })
                    .show()
            }

        } else {
            Log.e(TAG, "coppaUrl is null or empty")
            listener?.onEvent(TermsOfServiceState.FAILED)
        }
    }

    /**
     * @hide
     */
    internal fun showCppParentCanceled(listener: TermsOfServiceEventListener?) {
        // The strings are looked up by resource name through Utils.getResourceId, not through
        // generated R fields.
        val activity = ActivityManager.getInstance().activity
        activity.runOnUiThread {
            val onViewContext = activity.baseContext
            val title = onViewContext.getString(Utils.getResourceId(onViewContext, "string", "nm_tos_cpp_6"))
            val message = onViewContext.getString(Utils.getResourceId(onViewContext, "string", "nm_tos_cpp_7"))
            val ok = onViewContext.getString(Utils.getResourceId(onViewContext, "string", "nm_tos_cpp_8"))

            val alertDialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok) { _, _ ->
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                    // Confirming closes the flow and then opens the parent-canceled deep link;
                    // cancelling the dialog reports FAILED instead.
                    TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getParentCanceledUri())
                }
                .setOnCancelListener { listener?.onEvent(TermsOfServiceState.FAILED) }
                .create()
            alertDialog.setOnShowListener { dialog ->
                val button: Button? = (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)
                button?.setAllCaps(false)
            }

            // OPENED is reported only after the dialog shows; a finishing activity reports FAILED
            // instead.
            if (!activity.isFinishing) {
                alertDialog.show()
                listener?.onEvent(TermsOfServiceState.OPENED)
            } else {
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
        }
    }

    /**
     * @hide
     */
    fun loadStatusWhenChannelLoaded(actionCode: Int) {
        // Any actionCode other than 4 returns without touching the stored status.
        if (actionCode != 4) { return }

        if (isCoppaEnabled || isAgeGateEnabled) {
            // The marker is written before the request. If the response never arrives,
            // showCoppaInternal sees 6 and asks the server again.
            saveCoppaStatus(STATUS_CHANNEL_LOAD_COMPLETED)
            requestCoppaStatus { result, state, _ ->
                if (result.isSuccess && state != -1) {
                    saveCoppaStatus(state)
                }
            }
        }
        else {
            Log.d(TAG, "COPPA, AgeGate disabled")
        }
    }

    /**
     * @hide
     */
    internal fun registerChildAgreedStatusErrorMessage(offset: Int, result: Result, isNetworkError: Boolean): String {
        // Code 196613 is the Result these methods build on JSON parse failure. For example, with
        // offset 100 the three cases give "(-5103104)", "(-5103113, code, detailCode)" and
        // "(-5103114, detailCode)".
        return if (result.code == 196613) {
            "(${ERROR_CODE_JSON_PARSING_FAILED - offset})"
        } else if (isNetworkError) {
            "(${ERROR_CODE_NETWORK_ERROR - offset}, ${result.code}, ${result.detailCode})"
        } else {
            "(${ERROR_CODE_SERVER_FAILED - offset}, ${result.detailCode})"
        }
    }

    /**
     * @hide
     */
    internal fun registerChildAgreedStatus(onRegistered: (Boolean, String) -> Unit) {
        // RESULT_ALREADY_EXIST counts as registered, so a repeated registration still closes the
        // age dialog normally.
        registerCoppaStatus(STATUS_CHILD_AND_AGREED) { result, isNetworkError ->
            if (result.isSuccess || result.code == RESULT_ALREADY_EXIST) {
                onRegistered(true, "")
            } else {
                onRegistered(false, registerChildAgreedStatusErrorMessage(API_CODE_REGISTER_STATUS, result, isNetworkError))
            }
        }
    }

    /**
     * @hide
     */
    internal fun requestCoppaStatus(requestStatusListener: (Result, Int, Boolean) -> Unit) {
        // The listener gets the Result, a state and a network-error flag. resultCode 200 yields
        // resultData.state, and 1000 yields STATUS_ADULT_AND_AGREED. Every other case passes state
        // -1, with the flag true only when the transport itself failed.
        TosNetwork.requestCoppaStatus(coppaUrl, SessionImpl.getInstance().playerID, Configuration.getGameCode()) {
            result, jsonString ->
            var state: Int

            if (result.isSuccess) {
                try {
                    val jsonObject = JSONObject(jsonString)
                    val resultCode = jsonObject.getInt("resultCode")

                    when (resultCode) {
                        200 -> {
                            val data = jsonObject.getJSONObject("resultData")
                            state = data.getInt("state")
                            requestStatusListener(result, state, false)
                        }
                        1000 -> {
                            requestStatusListener(result, STATUS_ADULT_AND_AGREED, false)
                        }
                        else -> {
                            val message = "Request status failed : $resultCode"
                            Log.w(TAG, message)
                            CrashReporter.reportPlatformLog(message, -5103003)
                            state = -1
                            // The server's resultCode is carried in the Result, and callers see a
                            // non-success result with state -1.
                            requestStatusListener.invoke(Result(65538, resultCode, message), state, false)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    CrashReporter.reportException(e)
                    state = -1
                    // A body without resultCode, resultData or state also ends here, because
                    // getInt and getJSONObject throw JSONException for missing keys.
                    requestStatusListener(
                        Result(
                            196613,
                            "Request status json parsing failed"
                        ), state, false
                    )
                }
            } else {
                state = -1
                val message = "Request status network error : $result"
                Log.w(TAG, message)
                CrashReporter.reportPlatformLog(message, -5103003)
                requestStatusListener(result, state, true)
            }
        }
    }

    /**
     * @hide
     */
    private fun registerCoppaStatus(status: Int, onRegister: (Result, Boolean) -> Unit) {
        // The body must contain both resultCode and resultMessage; a missing key raises
        // JSONException and reports code 196613.
        TosNetwork.registerCoppaStatus(coppaUrl, SessionImpl.getInstance().playerID, Configuration.getGameCode(), status) {
            result, jsonString ->
            if (result.isSuccess) {
                try {
                    val jsonObject = JSONObject(jsonString)
                    val resultCode = jsonObject.getInt("resultCode")
                    val resultMessage = jsonObject.getString("resultMessage")
                    when (resultCode) {
                        200 -> {
                            onRegister(Result(0, "Success"), false)
                        }
                        RESULT_ALREADY_EXIST -> {
                            Log.d(TAG, "status already registered")
                            onRegister(Result(RESULT_ALREADY_EXIST, "status already registered"), false)
                        }
                        else -> {
                            val message = "Register status failed : [$resultCode] $resultMessage"
                            Log.w(TAG, message)
                            CrashReporter.reportPlatformLog(message, -5103003)
                            onRegister(Result(65538, resultCode, message), false)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    CrashReporter.reportException(e)
                    onRegister(Result(196613, "Register status json parsing failed"), false)
                }
            } else {
                val message = "Register status network error : $result"
                Log.w(TAG, message)
                CrashReporter.reportPlatformLog(message, -5103003)
                // The transport Result is passed through unchanged, with isNetworkError true, so
                // the error message includes its code and detailCode.
                onRegister(result, true)
            }
        }
    }

    /**
     * @hide
     */
    internal val isCoppaEnabled: Boolean
        get() {
            // Only a case-insensitive "true" enables the feature; a null, empty or any other value
            // disables it.
            val useCoppa = SessionImpl.getInstance().getUrl("useCoppa")
            Log.v(TAG, "useCoppa : $useCoppa")
            return if (useCoppa.isNullOrEmpty()) {
                false
            }
            else {
                useCoppa.equals("true", ignoreCase = true)
            }
        }

    /**
     * @hide
     */
    private val isAgeGateEnabled: Boolean
        get() {
            val useAgeGate = SessionImpl.getInstance().getUrl("useAgeGateAndroid")
            Log.v(TAG, "useAgeGateAndroid : $useAgeGate")
            return if (useAgeGate.isNullOrEmpty()) {
                false
            }
            else {
                useAgeGate.equals("true", ignoreCase = true)
            }
        }

    /**
     * @hide
     */
    internal fun getAgeGateAdultAge(): Int {
        // Defaults to 13; a missing value or a non-numeric one (NumberFormatException is caught)
        // keeps the default.
        val adultAge = SessionImpl.getInstance().getUrl("ageGateAdultAge")
        var age = 13
        try {
            adultAge?.apply { age = adultAge.toInt() }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return age
    }

    /**
     * @hide
     */
    internal fun getCoppaAdultAgeByCountry(): Int {
        // Expects a JSON object mapping country codes to ages. Malformed JSON, or no entry for the
        // current country (getInt throws), keeps 16 and reports the exception.
        val coppaCountries = SessionImpl.getInstance().getUrl("coppaCountries")
        var age = 16
        if (!coppaCountries.isNullOrEmpty()) {
            try {
                val json = JSONObject(coppaCountries)
                age = json.getInt(SessionImpl.getInstance().countryCode)
            } catch (e: JSONException) {
                e.printStackTrace()
                CrashReporter.reportException(e)
            }
        }

        return age
    }

    /**
     * @hide
     */
    internal val isCoppaTargetCountry: Boolean
        get() {
            // Malformed JSON is reported and treated as not a target country.
            val coppaCountries = SessionImpl.getInstance().getUrl("coppaCountries")
            Log.v(TAG, "coppaCountries : $coppaCountries")
            var isTarget = false
            if (!coppaCountries.isNullOrEmpty()) {
                try {
                    val json = JSONObject(coppaCountries)
                    // Only the presence of the country key matters here. Its age value is read by
                    // getCoppaAdultAgeByCountry.
                    if (json.has(SessionImpl.getInstance().countryCode)) {
                        isTarget = true
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    CrashReporter.reportException(e)
                }
            }

            return isTarget
        }

    /**
     * @hide
     */
    private val isAgeGateRestrictedCountry: Boolean
        get() {
            // Expects a JSON array of country codes compared by exact string match. Empty, missing
            // or malformed input means not restricted.
            val ageGateRestrictedCountries = SessionImpl.getInstance().getUrl("ageGateRestrictedCountries")
            Log.v(TAG, "ageGateRestrictedCountries : $ageGateRestrictedCountries")
            if (!ageGateRestrictedCountries.isNullOrEmpty()) {
                try {
                    val jsonArray = JSONArray(ageGateRestrictedCountries)
                    val countryCode = SessionImpl.getInstance().countryCode
                    for (i in 0 until jsonArray.length()) {
                        if (jsonArray.getString(i) == countryCode) {
                            return true
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    CrashReporter.reportException(e)
                }
            }

            return false
        }

    /**
     * @hide
     */
    private val coppaUrl: String?
        get() {
            // A non-empty coppaUrl always wins. Otherwise ageGateUrl is returned only while the
            // age gate is enabled, and an empty ageGateUrl comes back as an empty string, which
            // showCppEmail rejects.
            var url = SessionImpl.getInstance().getUrl("coppaUrl")
            if (url != null) {
                if (url.isEmpty()) {
                    url = null
                }
                if(url != null) {
                    return url
                }
            }

            url = SessionImpl.getInstance().getUrl("ageGateUrl")
            return if (url != null && isAgeGateEnabled) {
                url
            }
            else {
                null
            }
        }

    /**
     * @hide
     */
    fun getCoppaStatus(): Int {
        // Read from storage through the application context, keyed by the current player ID.
        return TosDataManager.getCoppaStatus(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID)
    }

    /**
     * @hide
     */
    fun saveCoppaStatus(status: Int): Boolean {
        // The advertising ID is switched only while the age gate is enabled: child statuses turn
        // it off, the adult status turns it on, and other statuses leave it as is.
        if (isAgeGateEnabled) {
            when (status) {
                STATUS_CHILD_AND_AGREED, STATUS_CHILD_AGE_SELECTED -> Utils.setAdvertisingIdEnabled(false)
                STATUS_ADULT_AND_AGREED -> Utils.setAdvertisingIdEnabled(true)
            }
        }
        return TosDataManager.setCoppaStatus(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID, status)
    }

    /**
     * @hide
     */
    private fun getCoppaAge(): Int {
        return TosDataManager.getCoppaAge(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID)
    }

    /**
     * @hide
     */
    internal fun saveCoppaAge(age: Int): Boolean {
        return TosDataManager.setCoppaAge(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID, age)
    }

    /**
     * @hide
     */
    fun setDialogVisible(isVisible: Boolean) {
        // Showing again cancels any pending re-show and posts a new one 300 ms later. Hiding only
        // calls hide(), which keeps the reference, so the same error dialog can come back.
        AgeDialog.setVisible(isVisible)
        if (isVisible) {
            handler.removeCallbacks(showRegisterFailedDialog)
            handler.postDelayed(showRegisterFailedDialog, 300)
        }
        else {
            registerFailedDialog?.get()?.hide()
        }
    }
}
