/*
 * Reports which login channels are connected by merging two sources. One is a list that callers
 * fill directly. The other is the set of channel codes parsed from the auth server's JSON kept in
 * the session.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import android.util.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

object ChannelConnectChannelManager {

    private val TAG = ChannelConnectChannelManager::class.java.name

    // 클라이언트에서 접속한 연동 채널 정보
    val connectedChannelsByClient = arrayListOf<String>()

    // 인증 서버 결과로 가져온 연동 채널 정보
    private val connectedChannelsByServer: ArrayList<String>
        get() {
            val channels = arrayListOf<String>()
            // A missing session or value falls back to an empty JSON object, which yields an empty
            // list.
            val connectedChannelsString = SessionImpl.getInstance()?.connectedChannelsByAuthServer ?: "{}"
            var json: JSONObject? = null
            try {
                // The JSON is parsed again on every read. Malformed JSON only logs a warning and
                // leaves json null, so the list comes back empty.
                json = JSONObject(connectedChannelsString)
            } catch (e: JSONException) {
                Log.w(TAG, "connectedChannelsByServer : Failed json parsing")
            }

            // Only the object's keys are used as channel codes. Their values are ignored and empty
            // keys are skipped.
            json?.keys()?.forEach { channelCode ->
                if (!channelCode.isNullOrEmpty()) {
                    channels.add(channelCode)
                }
            }
            return channels
        }

    fun isConnectedAnyChannel(): Boolean {
        // The server JSON is parsed only when the client list is empty, because || short-circuits.
        return connectedChannelsByClient.isNotEmpty() || connectedChannelsByServer.isNotEmpty()
    }

    fun getConnectedChannels(): String {
        /**
         * 우선 순위
         * 0. 클라이언트 단에서 연동된 채널
         * 1. 인증 서버에서 받아온 연동 채널
         */

        val connectedChannels = arrayListOf<String>()
        connectedChannels.addAll(connectedChannelsByClient)
        connectedChannels.addAll(connectedChannelsByServer)

        // Client channels come first and duplicates are kept. For example, client [x] and server
        // keys {x, y} give "x,x,y".
        return connectedChannels.joinToString(",")
    }
}
