/*
 * Reads channel-connect settings from strings the session supplies. The first is a domain, from
 * which a reward-page URL is assembled with game, player, locale and channel query parameters. The
 * second is a JSON configuration, from which popup flags and a count are read, each with a
 * default. Every property is recomputed on each access, so nothing is cached between calls.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.cache.LogExtensionCache
import com.zalvovan.core.SessionImpl

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object ChannelConnectConfig {
    val channelConnectDomain: String
        get() {
            return SessionImpl.getInstance()?.getUrl("channel_connect_url") ?: ""
        }

    val channelConnectUrl: String
        get() {
            val domain = channelConnectDomain
            // A missing session URL also yields an empty domain, so an empty string here means the
            // URL cannot be built.
            if (domain.length == 0) {
                return ""
            }

            val sb = StringBuilder()
            sb.append(domain)
            sb.append("/channelreward")
            // For example, domain D gives
            // D/channelreward?gameCode=G&playerId=P&localeCode=ko_KR&os=AOS before the optional
            // parameters are added.
            sb.append("?gameCode=${Configuration.getGameCode()}")
            sb.append("&playerId=${SessionImpl.getInstance().getPlayerID()}")
            sb.append("&localeCode=${Locale.getDefault()}")
            sb.append("&os=AOS")

            val characterId = characterId
            // The characterId parameter is added only when the cached ID is non-null and
            // non-empty.
            if (characterId != null && characterId.length > 0) {
                sb.append("&characterId=${characterId}")
            }

            val connectedChannels = ChannelConnectChannelManager.getConnectedChannels()
            // The channels parameter is added only when the manager returns a non-empty string.
            if (connectedChannels.length > 0) {
                sb.append("&channels=${connectedChannels}")
            }

            return sb.toString()
        }

    val characterId: String?
        get() {
            return LogExtensionCache.getInstance().get("I_NMCharacterID")
        }

    val isGuestLocationEnabled: Boolean
        get() {
            return getChannelConnectConfig("guestPopupEnable", false)
        }

    val isDefaultLocationEnabled: Boolean
        get() {
            return getChannelConnectConfig("defaultPopupEnable", false)
        }

    val maxDefaultLocationCount: Int
        get() {
            // The count falls back to 3 when the configuration is missing, cannot be parsed, or
            // lacks the key.
            return getChannelConnectConfig("maxDefaultPopupCount", 3)
        }

    private fun getChannelConnectConfig(key: String, defValue: Int): Int {
        val config = getChannelConnectConfig()
        // optInt also returns defValue when the key exists but cannot be coerced to an int.
        return if (config != null) config.optInt(key, defValue) else defValue
    }

    private fun getChannelConnectConfig(key: String, defValue: Boolean): Boolean {
        val config = getChannelConnectConfig()
        return if (config != null) config.optBoolean(key, defValue) else defValue
    }

    private fun getChannelConnectConfig(): JSONObject? {
        // The JSON text is fetched through getUrl under the channelViewConf key and is reparsed on
        // every call.
        val channelViewConf = SessionImpl.getInstance()?.getUrl("channelViewConf")
        if (channelViewConf != null) {
            try {
                return JSONObject(channelViewConf)
            } catch (e: JSONException) {
                // A parse failure only prints the stack trace, and then null lets callers fall
                // back to their defaults.
                e.printStackTrace()
            }
        }
        return null
    }
}
