/*
 * Reads the game's settings from the nmconfiguration XML resource into properties that only load
 * can set, and hands them out through the shared instance. load collects every named item into a
 * map, then fills each property, with defaults for missing entries; SessionImpl calls it on create
 * and again from initialize when gameCode is still empty.
 */
package com.zalvovan.core

import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import hk.com.pridera.bbm3.resources.R
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * The game's settings from res/xml/nmconfiguration.xml, `<item name="key">value</item>` entries
 * under `<nmconfiguration>`, read when the session is created.
 */
class ConfigurationImpl private constructor() {
    /**
     * Empty, never null, when the file has no gameCode; SessionImpl reloads the file while it is
     * empty.
     */
    var gameCode: String = ""
        private set

    /** "real", "dev", "alpha", ... */
    var zone: String? = null
        private set

    /** Version of the ZalvovanS constants the game asks for. */
    var version: String? = null
        private set

    var sdkType: Configuration.SDKType = Configuration.SDKType.Default
        private set

    var market: String = ""
        private set

    var language: String? = null
        private set

    /** A gateway URL of the game's own; null leaves the gateway to PlatformDetails' zone table. */
    var gateWayUrl: String? = null
        private set

    fun load(context: Context) {
        val items = HashMap<String, String>()
        val parser = context.resources.getXml(R.xml.nmconfiguration)
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "item") {
                    // Items without a name attribute are skipped; a repeated name keeps its last
                    // value.
                    val name = parser.getAttributeValue(null, "name") ?: continue
                    items[name] = parser.nextText().trim()
                }
            }
        } catch (e: XmlPullParserException) {
            // On a parse error the items read before it are still applied below; the rest get
            // their defaults.
            Log.e(TAG, "Failed to read nmconfiguration.xml : ${e.message}")
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read nmconfiguration.xml : ${e.message}")
        } finally {
            parser.close()
        }

        gameCode = items["gameCode"].orEmpty()
        zone = items["zone"]
        version = items["version"]
        // Unknown names fall back to Default.
        sdkType = Configuration.SDKType.values().firstOrNull { it.name.equals(items["sdkType"], ignoreCase = true) }
            ?: Configuration.SDKType.Default
        market = items["market"].orEmpty()
        language = items["language"]
        // Trailing slashes are cut so paths can be appended, e.g. "x//" becomes "x"; a value of
        // only slashes becomes null.
        gateWayUrl = items["gateWayUrl"]?.trimEnd('/')?.takeIf { it.isNotEmpty() }

        Log.d(TAG, "gameCode : $gameCode, zone : $zone, version : $version, sdkType : $sdkType, " +
                "market : $market, language : $language, gateWayUrl : $gateWayUrl")
    }

    companion object {
        private const val TAG = "ConfigurationImpl"

        const val SDK_VERSION = "4.6.0.1.1"

        private val instance = ConfigurationImpl()

        @JvmStatic
        fun getInstance(): ConfigurationImpl = instance
    }
}
