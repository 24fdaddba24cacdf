/*
 * Toggles immersive fullscreen on a window's decor view through the deprecated system UI flags.
 * Also converts birth dates between strings, Calendars and an age in years, building a new
 * Locale.US formatter on each call.
 */
package com.zalvovan.uiview.tos

import android.view.View
import android.view.Window
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Helpers of the age view. Birth dates are stored and parsed as "yyyy-MM-dd".
 */
object TosUtil {
    private const val DATE_FORMAT = "yyyy-MM-dd"

    @Suppress("DEPRECATION")
    private const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

    @Suppress("DEPRECATION")
    fun isImmersiveMode(window: Window?): Boolean {
        val visibility = window?.decorView?.systemUiVisibility ?: return false
        // Only the sticky flag is tested, so a window that hid the bars without it reads as not
        // immersive.
        return visibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0
    }

    @Suppress("DEPRECATION")
    fun setImmersiveMode(window: Window?, isImmersive: Boolean) {
        val decorView = window?.decorView ?: return
        decorView.systemUiVisibility = if (isImmersive) {
            decorView.systemUiVisibility or IMMERSIVE_FLAGS
        } else {
            // Clearing removes all three flags, including any the window had set before immersive
            // mode was turned on.
            decorView.systemUiVisibility and IMMERSIVE_FLAGS.inv()
        }
    }

    /**
     * null when date is not a "yyyy-MM-dd" date.
     */
    fun parseCalendar(date: String): Calendar? {
        // Strict parsing rejects an impossible day, such as day 30 of month 2, instead of rolling
        // it over into the next month.
        val format = SimpleDateFormat(DATE_FORMAT, Locale.US).apply { isLenient = false }
        return try {
            val parsed = format.parse(date) ?: return null
            Calendar.getInstance().apply { time = parsed }
        } catch (e: ParseException) {
            null
        }
    }

    fun formatDateString(calendar: Calendar): String? {
        return SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.time)
    }

    /**
     * Full years from calendar to today; a birthday later this year does not count yet.
     */
    fun parseAge(calendar: Calendar): Int {
        return ageOn(calendar, Calendar.getInstance())
    }

    private fun ageOn(birth: Calendar, today: Calendar): Int {
        // Example: birth on month 8 day 20 and today on month 8 day 19, fourteen years later: 14
        // minus 1 gives 13, because the day has not come yet; on day 20 the age stays 14.
        var age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) ||
            (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))
        ) {
            age--
        }
        // A birth date in the future gives a negative count, which is clamped to 0.
        return if (age < 0) 0 else age
    }
}
