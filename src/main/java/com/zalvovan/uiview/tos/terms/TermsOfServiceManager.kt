/*
 * Drives terms-of-service agreement for a player and stores each agreement both locally and as
 * confirmed by the server. The companion methods write agreements to the local store first, then
 * post them, and record server state only on success; retryPostAgreementList resends codes that
 * are agreed locally but not on the server. getTermsData runs on a shared pool of three threads:
 * it migrates if needed, loads cached terms or fetches them, checks local and then server
 * agreements, and hands the undecided terms back on the main thread. Push settings go either to a
 * preferences file or to PushNotification, depending on whether a game token exists. Subclasses
 * supply getApiCode, which is passed with each result to TermsListener.from.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class TermsOfServiceManager{

    companion object {

        internal val TAG: String = TermsOfServiceManager::class.java.name

        /**
         * Compared against the first element of server result pairs. RESPONSE_TERMS_EMPTY is
         * accepted alongside success when fetching terms, and RESPONSE_AGREEMENT_EMPTY when
         * fetching agreements.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_TERMS_EMPTY = -1
        private const val RESPONSE_AGREEMENT_EMPTY = 30001

        /**
         * Sentinel returned by migrate. getTermsDataSync compares only its first element, so the
         * message text plays no part.
         */
        private val NO_NEED_MIGRATION = Pair(1, "No need to migrate")

        /**
         * Fallback seven-digit push flags for when no valid flag is stored; the KR one is picked
         * when the player's country resolves to "KR".
         */
        private const val DEFAULT_PUSH_FLAG_KR = 1000110
        private const val DEFAULT_PUSH_FLAG_GLOBAL = 1000111

        /**
         * Shared by every instance. A getTermsData call may occupy one thread with its blocking
         * work and submit a background refresh to another.
         */
        internal val threadPool: ExecutorService = Executors.newFixedThreadPool(3)

        fun agree(context: Context, termsCode: String, isAgreed: Boolean) {
            agree(context, mapOf(termsCode to isAgreed))
        }

        /**
         * The local write comes first, so the agreement survives even if the post fails;
         * retryPostAgreementList can resend it later.
         */
        fun agree(context: Context, agreementMap: Map<String, Boolean>) {
            TermsDataManager.with(context).updateLocalAgreement(agreementMap)
            postAgreementList(context, agreementMap)
        }

        /**
         * An empty map returns before any network call, so callers may pass the output of a diff
         * without checking it.
         */
        internal fun postAgreementList(context: Context, agreementMap: Map<String, Boolean>) {
            if (agreementMap.isEmpty()) {
                Log.d(TAG, "agreementMap is empty")
                return
            }

            // Captured before the request so the callback can tell whether a different player
            // logged in while it was in flight.
            val playerID = SessionImpl.getInstance().playerID
            TermsNetwork.postAgreementList(agreementMap) { result, _ ->
                Log.d(TAG, "postAgreementList : $result")
                // Only record the server state if the same player is still logged in
                if (result.first == RESPONSE_SUCCESS && playerID == SessionImpl.getInstance().playerID) {
                    TermsDataManager.with(context).updateServerAgreement(agreementMap)
                }
            }
        }

        /**
         * Only codes that are true locally and false or absent on the server are resent. Local
         * disagreements are never retried. Example: local {A:true, B:false, C:true} and server
         * {A:true} give the retry map {C:true}.
         */
        fun retryPostAgreementList(context: Context) {
            val localAgreement = TermsDataManager.with(context).getLocalAgreement()
            val serverAgreement = TermsDataManager.with(context).getServerAgreement()

            val retryMap = HashMap<String, Boolean>()
            localAgreement.keys().forEach { termsCode ->
                val isAgreed = localAgreement.optBoolean(termsCode, false)
                val isAgreedInServer = serverAgreement.optBoolean(termsCode, false)
                if (isAgreed && !isAgreedInServer) {
                    retryMap[termsCode] = true
                }
            }

            postAgreementList(context, retryMap)
        }

        /**
         * Answers from the local store without any network call when the code is stored. Otherwise
         * it fetches and saves the server list and passes back that code's value, which is null
         * when the request fails or the server map lacks the code.
         */
        fun getAgreement(termsCode: String, onGetAgreement: (Pair<Int, String>, Boolean?) -> Unit) {
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.w(TAG, "context is null")
                onGetAgreement(
                    TermsListener.from(
                        TermsListener.RESULT_FAILED_NOT_CREATE_SESSION,
                        -5000
                    ),
                    null
                )
                return
            }

            val localAgreement = TermsDataManager.with(context).getLocalAgreement()
            // org.json isNull is true both for a missing key and for a JSON null, so either case
            // falls through to the server request.
            if (!localAgreement.isNull(termsCode)) {
                val isAgreed = localAgreement.optBoolean(termsCode, false)
                Log.d(TAG, "[LocalAgreement] $termsCode : $isAgreed")
                onGetAgreement(TermsListener.RESULT_CLOSED_SUCCESS, isAgreed)
                return
            }

            requestAgreementListAndSave(context) { result, agreementMap ->
                onGetAgreement(result, agreementMap?.get(termsCode))
            }
        }

        /**
         * The server list is saved only on success with a non-null map, but the listener is always
         * called with the raw result.
         */
        internal fun requestAgreementListAndSave(
            context: Context,
            listener: (Pair<Int, String>, Map<String, Boolean>?) -> Unit
        ) {
            TermsNetwork.requestAgreementList { result, agreementMap ->
                if (result.first == RESPONSE_SUCCESS && agreementMap != null) {
                    TermsDataManager.with(context).updateServerAgreement(agreementMap)
                }
                listener(result, agreementMap)
            }
        }

        /**
         * A null or empty game token sends the flags to preferences for the push kit to read
         * later. Otherwise they go straight to PushNotification. A null argument leaves that
         * setting unchanged here and maps to AllowType.NONE there.
         */
        fun setInitialPushAllow(
            isAllowNoticePush: Boolean?,
            isAllowGamePush: Boolean?,
            isAllowNightPush: Boolean?
        ) {
            val token = Session.getInstance()?.gameToken
            if (token.isNullOrEmpty()) {
                savePushAllowToPushKit(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            } else {
                setPushAllow(isAllowNoticePush, isAllowGamePush, isAllowNightPush)
            }
        }

        private fun savePushAllowToPushKit(
            isAllowNoticePush: Boolean?,
            isAllowGamePush: Boolean?,
            isAllowNightPush: Boolean?
        ) {
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.d(TAG, "context is null")
                return
            }

            // -1 marks an absent value. Any stored value whose decimal text is not exactly seven
            // characters is discarded as well, and the country default is used instead.
            val prefs = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
            var pushAllowFlag: Int? = prefs.getInt("pushAllowFlag", -1)
            if (pushAllowFlag == -1 || pushAllowFlag.toString().length != 7) {
                pushAllowFlag = null
            }

            // The joined country code wins when it is non-empty; otherwise the session country
            // code is used. Elvis binds tighter than ==, so the chosen code is what gets compared
            // with "KR".
            var allowFlag = pushAllowFlag ?: if (SessionImpl.getInstance().joinedCountryCode.let { countryCode ->
                if (countryCode.isNullOrEmpty()) null else countryCode
            } ?: SessionImpl.getInstance().countryCode == "KR") {
                DEFAULT_PUSH_FLAG_KR
            } else {
                DEFAULT_PUSH_FLAG_GLOBAL
            }

            // The first four digits are kept as a prefix, and the last three become per-setting
            // digits in the order notice, game, night.
            val prefix = allowFlag.toString().substring(0, 4)
            val flagDigits = allowFlag.toString()
            val suffixFlagsInitial = flagDigits.substring(4).run {
                val arr = ArrayList<Int>()
                forEach { it ->
                    arr.add(it.toString().toInt())
                }
                arr
            }
            val paramFlags = mutableListOf<Boolean?>()
            paramFlags.add(isAllowNoticePush)
            paramFlags.add(isAllowGamePush)
            paramFlags.add(isAllowNightPush)

            // Per position, null keeps the existing digit, true writes 1 and false writes 0.
            // Example: stored 1000101 with arguments (null, true, null) gives suffix [1,1,1], so
            // the flag becomes 1000111.
            val suffixFlags: Array<Int> = Array(3) { 0 }
            for (i in 0 until 3) {
                suffixFlags[i] = if (paramFlags[i] == null) {
                    suffixFlagsInitial[i]
                } else {
                    if (paramFlags[i] == true) 1 else 0
                }
            }
            
            allowFlag = (prefix + suffixFlags.joinToString("")).toInt()
            Log.d(TAG, "pushAllowFlag : $allowFlag")

            // pushInfo is cleared together with the new flag, and apply writes both
            // asynchronously.
            prefs.edit()
                .putString("pushInfo", "")
                .putInt("pushAllowFlag", allowFlag)
                .apply()
        }

        private fun setPushAllow(
            isAllowNoticePush: Boolean?,
            isAllowGamePush: Boolean?,
            isAllowNightPush: Boolean?
        ) {
            // Checks reflectively that the push kit class loads, and returns early when it is
            // absent, before the PushNotification call below runs.
            try {
                Class.forName("com.zalvovan.pushnotification.PushNotification")
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "PushNotification not exist")
                Log.e(TAG, "PushNotification Kit not exist")
                return
            }

            // The callback only logs, so callers of setInitialPushAllow never see the outcome.
            val onSetPushAllow: (Result) -> Unit = { result ->
                Log.d(TAG, "onSetPushAllow : $result")
            }
            Log.d(TAG, "PushNotification.setAllowPushNotification")

            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.d(TAG, "context is null")
                return
            }

            PushNotification.setAllowPushNotification(context,
                PushNotification.AllowTypes(
                    parseAllowType(isAllowNoticePush),
                    parseAllowType(isAllowGamePush),
                    parseAllowType(isAllowNightPush)
                ), onSetPushAllow
            )
        }

        /**
         * Maps null to NONE, true to ON and false to OFF.
         */
        private fun parseAllowType(isAllow: Boolean?) = when (isAllow) {
            null -> {
                PushNotification.AllowType.NONE
            }
            true -> {
                PushNotification.AllowType.ON
            }
            else -> {
                PushNotification.AllowType.OFF
            }
        }

    }

    /**
     * The blocking work runs on threadPool. Its result travels as the Message obj to a Handler
     * bound to the main looper, so onGetTermsData always runs on the main thread, whichever thread
     * calls this.
     */
    protected fun getTermsData(
        context: Context,
        termsCommand: TermsCommand,
        onGetTermsData: (Pair<Int, String>, MutableList<TermsData>?) -> Unit
    ) {
        val handler = Handler(Looper.getMainLooper(), Handler.Callback {
            // Unpacking turns a null list from the sync work into an empty list, so the callback's
            // list is never null on this path.
            val pair = toResultAndTermsDataList(it.obj)
            onGetTermsData(pair.first, pair.second)
            true
        })

        threadPool.execute {
            handler.sendMessage(handler.obtainMessage(0, getTermsDataSync(context, termsCommand)))
        }
    }

    /**
     * Steps run in order: migration, then the terms list, local agreement, server agreement and
     * undecided terms. If migration returns the RESULT_CLOSED_SUCCESS code, it has just agreed
     * everything and is reported as already agreed. Any code other than NO_NEED_MIGRATION's stops
     * here.
     */
    private fun getTermsDataSync(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, List<TermsData>?> {
        val termsDataResult = migrate(context, termsCommand)
        if (termsDataResult.first == TermsListener.RESULT_CLOSED_SUCCESS.first) {
            return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
        } else if (termsDataResult.first != NO_NEED_MIGRATION.first) {
            return Pair(termsDataResult, null)
        }

        val termsDataManager = TermsDataManager.with(context)
        var termsDataList: List<TermsData> = termsCommand.getLocalTermsDataList(termsDataManager)

        // Without a cache, terms are fetched synchronously and failures are returned. With a
        // cache, the cached list is used right away and a refresh is queued whose result is only
        // logged; the saved refresh takes effect on a later call.
        if (!termsCommand.hasLocalTermsDataList(termsDataManager)) {
            Log.d(TAG, "localTermsDataList is not exist")
            val requestResult =
                requestTermsListAndSave(context, termsCommand)
            if (requestResult.first.first != TermsListener.RESULT_CLOSED_SUCCESS.first) {
                return requestResult
            }
            // The success path of requestTermsListAndSave returns RESULT_CLOSED_SUCCESS together
            // with the saved list.
            termsDataList = requestResult.second!!
        } else {
            Log.d(TAG, "localTermsDataList is exist")
            threadPool.execute {
                val resultAndTermsDataPair =
                    requestTermsListAndSave(context, termsCommand)
                val result = resultAndTermsDataPair.first
                val termsDataList = resultAndTermsDataPair.second
                Log.d(
                    TAG,
                    "requestTerms background : [${result.first + getApiCode()}] ${result.second}\n" +
                            termsDataList?.joinToString("\n")
                )
            }
        }

        Log.d(TAG, "termsDataList : \n${termsDataList}")

        // Checked after any invalid entries were dropped during saving.
        if (termsDataList.isEmpty()) {
            return Pair(TermsListener.RESULT_CLOSED_TERMS_EMPTY, null)
        }

        // 1.check Agreement in local
        val localAgreement = termsDataManager.getLocalAgreement()
        // Values are read with optBoolean and default false, so non-boolean entries count as not
        // agreed.
        val localAgreementMap = HashMap<String, Boolean>()
        localAgreement.keys().forEach { termsCode ->
            localAgreementMap[termsCode] = localAgreement.optBoolean(termsCode, false)
        }
        val isAllAgreedInLocal = termsCommand.isAlreadyAgreed(termsDataList, localAgreementMap)
        if (isAllAgreedInLocal) return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)

        // 2.check Agreement in Server
        val requestAgreementListPair =
            WebViewUtil.toSync<Pair<Pair<Int, String>, Map<String, Boolean>?>> { onResponse ->
                requestAgreementListAndSave(context) { result, agreementMap ->
                    onResponse(Pair(result, agreementMap))
                }
            }
        if (requestAgreementListPair == null) {
            Log.e(TAG, "WebViewUtil.toSync(requestAgreementList) failed")
            return Pair(TermsListener.RESULT_FAILED_UNKNOWN_ERROR, null)
        }

        val requestAgreementListResult = requestAgreementListPair.first
        // RESPONSE_AGREEMENT_EMPTY may arrive with no map, so a null map becomes empty and every
        // term is checked against nothing. Any other code is returned as is.
        val agreementMap: Map<String, Boolean> = requestAgreementListPair.second ?: HashMap()
        when (requestAgreementListResult.first) {
            RESPONSE_SUCCESS, RESPONSE_AGREEMENT_EMPTY -> {
                val isAllAgreedInServer = termsCommand.isAlreadyAgreed(termsDataList, agreementMap)
                if (isAllAgreedInServer) {
                    return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
                }
            }
            else -> {
                return Pair(requestAgreementListResult, null)
            }
        }

        // Return the terms not yet decided
        val undecidedTermsDataList = termsCommand.getUndecidedTermsDataList(termsDataList, agreementMap)
        Log.d(TAG, "undecidedTermsDataList : $undecidedTermsDataList")
        return Pair(TermsListener.RESULT_CLOSED_SUCCESS, undecidedTermsDataList)
    }

    /**
     * Blocks the calling pool thread until termsCommand's request calls back, then filters and
     * caches the list.
     */
    private fun requestTermsListAndSave(
        context: Context, termsCommand: TermsCommand
    ): Pair<Pair<Int, String>, List<TermsData>?> {
        val requestTermsListResponsePair =
            WebViewUtil.toSync<Pair<Result, TermsNetwork.TermsResult>> { onResponse ->
                termsCommand.requestTermsDataList { result, termsResult ->
                    onResponse(Pair(result, termsResult))
                }
            }
        if (requestTermsListResponsePair == null) {
            Log.e(TAG, "WebViewUtil.toSync(requestTermsDataList) failed")
            return Pair(TermsListener.RESULT_FAILED_UNKNOWN_ERROR, null)
        }

        val result = requestTermsListResponsePair.first
        val termsResult = requestTermsListResponsePair.second
        val termsDataList = termsResult.getResultData()
        val jsonObject = termsResult.json
        // For a transport failure, the empty-URL code is passed through with its own message;
        // every other failure is wrapped as a network error.
        if (!result.isSuccess) {
            if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                return Pair(Pair(result.detailCode, result.message), null)
            }
            return Pair(requestTermsListAndSaveToRequestTermsError(TermsListener.RESULT_FAILED_NETWORK_ERROR, result, jsonObject), null)
        }

        // A request that succeeds at transport level can still carry a server result code other
        // than success or terms-empty, which is reported as a server failure.
        if (termsResult.resultCode != RESPONSE_SUCCESS && termsResult.resultCode != RESPONSE_TERMS_EMPTY) {
            return Pair(requestTermsListAndSaveToRequestTermsError(TermsListener.RESULT_FAILED_SERVER_FAILED, result, jsonObject), null)
        }

        // drop invalid TermsData
        termsDataList.iterator().run {
            while (hasNext()) {
                if (!next().isValid()) remove()
            }
        }

        termsCommand.saveLocalTermsDataList(TermsDataManager.with(context), termsDataList)

        return Pair(TermsListener.RESULT_CLOSED_SUCCESS, termsDataList)
    }

    /**
     * For an input code n, returns n - 100 with a message joining the label, the Result and the
     * JSON text.
     */
    private fun requestTermsListAndSaveToRequestTermsError(pair: Pair<Int, String>, result: Result, jsonObject: JSONObject?): Pair<Int, String> {
        return Pair(pair.first - 100, "requestTerms ${pair.second}\n${result}\n${jsonObject}")
    }


    /**
     * Each cast is checked, so a malformed message yields RESULT_FAILED_UNKNOWN_ERROR instead of a
     * crash. Elements that are not TermsData are dropped, and a missing list becomes empty.
     */
    private fun toResultAndTermsDataList(resultObject: Any): Pair<Pair<Int, String>, MutableList<TermsData>> {
        val resultPair: Pair<Int, String>

        val resultPairObject = resultObject as? Pair<*, *>
        val codeAndMessage = resultPairObject?.first as? Pair<*, *>
        val code = codeAndMessage?.first as? Int
        val msg = codeAndMessage?.second as? String
        if (code == null || msg == null) {
            resultPair = TermsListener.RESULT_FAILED_UNKNOWN_ERROR
            Log.e(TAG, "Handler message parsing failed")
        } else {
            resultPair = Pair(code, msg)
        }

        val resultList = (resultPairObject?.second as? MutableList<*> ?: listOf<TermsData>())
            .mapNotNullTo(ArrayList()) { it as? TermsData }

        return Pair(
            resultPair,
            resultList
        )
    }

    /**
     * Runs only when termsCommand reports that migration is required. It fetches a fresh terms
     * list, agrees to the map derived from it and removes legacy preferences. Any fetch result
     * whose code is not RESPONSE_SUCCESS is returned unchanged.
     */
    private fun migrate(context: Context, termsCommand: TermsCommand): Pair<Int, String> {
        val termsDataManager = TermsDataManager.with(context)
        if (!termsCommand.isRequiredMigration(termsDataManager)) {
            Log.d(TAG, "No need to migrate")
            return NO_NEED_MIGRATION
        }
        Log.d(TAG, "migration start")
        val (result, termsDataList) = requestTermsListAndSave(context, termsCommand)
        if (result.first != RESPONSE_SUCCESS) {
            return result
        } else if (termsDataList == null) {
            Log.e(TAG, "requestTermsListAndSave succeed but termsDataList is null")
            return TermsListener.RESULT_FAILED_UNKNOWN_ERROR
        }
        // agree writes locally and posts. Legacy preferences are removed only after that, so a
        // failed fetch above leaves them in place for the next attempt.
        agree(context, termsCommand.getAgreementMapForMigration(termsDataList))
        termsCommand.removeLegacyPreferences(termsDataManager)
        return TermsListener.RESULT_CLOSED_SUCCESS
    }

    /**
     * Combined with each result in TermsListener.from and added to codes in the background-refresh
     * log.
     */
    protected abstract fun getApiCode(): Int

    /**
     * The listener may be null, in which case the call only logs.
     */
    protected fun onFailed(
        listener: TermsListener?,
        result: Pair<Int, String>,
        logLevel: Char,
        resultData: Any? = null
    ) {
        val resultPair = TermsListener.from(result, getApiCode())
        log(logLevel, "onFailed : [${resultPair.first}] ${resultPair.second}")
        listener?.onFailed(resultPair.first, resultPair.second, resultData)
    }

    protected fun onClosed(
        listener: TermsListener?,
        result: Pair<Int, String>,
        agreementMap: Map<String, Boolean>?,
        logLevel: Char
    ) {
        val resultPair = TermsListener.from(result, getApiCode())
        log(logLevel, "onClosed : [${resultPair.first}] ${resultPair.second}")
        listener?.onClosed(resultPair.first, resultPair.second, agreementMap)
    }

    /**
     * Only 'e', 'w', 'd' and 'i' log anything; any other character writes nothing.
     */
    private fun log(logLevel: Char, msg: String) {
        when (logLevel) {
            'e' -> Log.e(TAG, msg)
            'w' -> Log.w(TAG, msg)
            'd' -> Log.d(TAG, msg)
            'i' -> Log.i(TAG, msg)
        }
    }

}
