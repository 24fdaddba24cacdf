/*
 * Builds the logger used for Google Play in-app purchase events and supplies the default context
 * map that the base Logger asks for. Player, world, region and country values come from the
 * session singleton. Zone, language and game code come from the configuration singleton, with the
 * zone renamed to the backend's naming. A device identifier is added as well, and the companion
 * object holds the event codes for market failures.
 */
package net.zalvovan.m.billing.raven.logger

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils
import net.zalvovan.m.billing.raven.refer.IAP

/**
 * Both constructor arguments have defaults, so a no-argument call works, and the class is open for
 * subclassing.
 */
open class GooglePlayLogger
constructor(tag: String = "GooglePlayIAP", context: LogContext = LogContext("IAP", IAP.getVersion())) :
    Logger(tag, context) {

    override fun makeDefaultContext(): HashMap<String, Any?> {

        // Only dev and real are renamed; any other zone, for example qa, passes through unchanged.
        var zone = ConfigurationImpl.getInstance().zone

        // The logging backend uses different zone names than the configuration
        when (zone) {
            "dev" -> zone = "cp-dev"
            "real" -> zone = "prod"
            else -> {
            }
        }

        // Values are read from the singletons on each call, and the map's Any? type allows null
        // entries.
        return hashMapOf(
            LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
            LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
            LogConst.contextKey("region") to SessionImpl.getInstance().region,
            LogConst.contextKey("zone") to zone,
            LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
            LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
            LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
            LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
            LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
        )
    }

    // Error codes split by billing step: purchase, consume, acknowledge, remaining items and SKU
    // lookup.
    companion object {

        const val MARKET_PARAM = "GGL"

        const val PURCHASE_MARKET_ERROR = "IAP_PURCHASE_MARKET_ERROR"

        const val CONSUME_MARKET_ERROR = "IAP_CONSUME_MARKET_ERROR"

        const val ACKNOWLEDGE_MARKET_ERROR = "IAP_ACKNOWLEDGE_MARKET_ERROR"

        const val REMAIN_MARKET_ERROR = "IAP_REMAIN_MARKET_ERROR"

        const val SKU_MARKET_ERROR = "IAP_SKU_MARKET_ERROR"

        const val PURCHASE_INVALID_PRODUCT_ERROR = "IAP_PURCHASE_INVALID_PRODUCT_ERROR"
    }
}
