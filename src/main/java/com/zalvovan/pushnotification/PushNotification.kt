package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.Result

/**
 * The part of the push notification kit the terms flow uses: the player's allow settings for
 * notice, game and night pushes, kept in the kit's preferences as the 7-digit pushAllowFlag whose
 * last three digits are notice, game and night (1 on, 0 off).
 */
object PushNotification {
    private const val TAG = "PushNotification"
    private const val PREFERENCE_NAME = "marblePush.ko_Kr.real"
    private const val KEY_PUSH_ALLOW_FLAG = "pushAllowFlag"
    private const val DEFAULT_FLAG = 1000111

    enum class AllowType { NONE, ON, OFF }

    /**
     * NONE keeps the stored setting.
     */
    class AllowTypes(val notice: AllowType, val game: AllowType, val night: AllowType)

    @JvmStatic
    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (Result) -> Unit) {
        val prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        var flag = prefs.getInt(KEY_PUSH_ALLOW_FLAG, DEFAULT_FLAG)
        if (flag.toString().length != 7) flag = DEFAULT_FLAG

        val digits = flag.toString().toCharArray()
        listOf(allowTypes.notice, allowTypes.game, allowTypes.night).forEachIndexed { i, type ->
            when (type) {
                AllowType.ON -> digits[4 + i] = '1'
                AllowType.OFF -> digits[4 + i] = '0'
                AllowType.NONE -> {}
            }
        }
        flag = String(digits).toInt()
        prefs.edit().putInt(KEY_PUSH_ALLOW_FLAG, flag).apply()
        Log.d(TAG, "pushAllowFlag : $flag")
        listener(Result(0, "Success"))
    }
}
