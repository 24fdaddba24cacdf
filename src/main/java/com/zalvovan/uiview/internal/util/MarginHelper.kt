/*
 * Records a view's original margins and its latest adjusted margins so that display-cutout insets
 * can be added and later undone. with() caches one helper per view in the view's tag, so repeated
 * calls share the saved state. onChangedCutout first resets to the original margins, adds the
 * chosen safe insets and records the result as current. The restore methods write a saved Rect
 * back into the view's MarginLayoutParams.
 */
package com.zalvovan.uiview.internal.util

import android.graphics.Rect
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi

class MarginHelper private constructor(private val view: View) {
    private var originMargin: Rect? = null
    private var currentMargin: Rect? = null

    companion object {
        /**
         * Reuses the helper stored in the tag; otherwise a new one replaces whatever object the
         * tag held.
         */
        fun with(view: View): MarginHelper {
            if (view.tag is MarginHelper) {
                return view.tag as MarginHelper
            }
            return MarginHelper(view).also {
                view.tag = it
            }
        }

        /**
         * Returns null when the params are absent or not MarginLayoutParams.
         */
        fun toMargin(layoutParams: ViewGroup.LayoutParams?): Rect? {
            return (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
            }
        }
    }

    /**
     * The default argument reads the margins at call time; a null margin leaves both saved values
     * unchanged, otherwise current is set to the same Rect.
     */
    fun saveOriginMargin(margin: Rect? = toMargin(view.layoutParams)) {
        margin?.let {
            originMargin = it
            saveCurrentMargin(it)
        }
    }

    fun saveCurrentMargin(margin: Rect? = toMargin(view.layoutParams)) {
        margin?.let {
            currentMargin = it
        }
    }

    fun restoreOriginMargin() {
        // If no origin was saved yet, the current margins become the origin instead of anything
        // being applied.
        originMargin?.let { margin ->
            applyMargins(margin)
        } ?: saveOriginMargin()
    }

    fun restoreCurrentMargin() {
        // Falls back to the origin; when both are null applyMargins ignores the call.
        val margin = currentMargin ?: originMargin
        applyMargins(margin)
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun onChangedCutout(displayCutout: DisplayCutout?, vararg gravities: Int) {
        // A null cutout leaves the margins untouched.
        displayCutout?.let {
            // 이전에 추가했던 마진 값은 제거한다.
            restoreOriginMargin()

            // Slots are left, top, right, bottom to match addMargin's parameters; gravities other
            // than the four handled below are ignored. Example: TOP with safeInsetTop 80 and an
            // origin top margin of 10 gives a top margin of 90.
            val cutoutValues = IntArray(4)
            gravities.forEach { gravity ->
                when (gravity) {
                    // 왼쪽에 적용
                    Gravity.LEFT -> {
                        cutoutValues[0] = displayCutout.safeInsetLeft
                    }
                    // 오른쪽에 적용
                    Gravity.RIGHT -> {
                        cutoutValues[2] = displayCutout.safeInsetRight
                    }
                    // 상단에 적용
                    Gravity.TOP -> {
                        cutoutValues[1] = displayCutout.safeInsetTop
                    }
                    // 하단에 적용
                    Gravity.BOTTOM -> {
                        cutoutValues[3] = displayCutout.safeInsetBottom
                    }
                }
            }

            addMargin(cutoutValues[0], cutoutValues[1], cutoutValues[2], cutoutValues[3])
            saveCurrentMargin()
        }
    }

    /**
     * Adds to the margins the view has now, not to the origin, so two calls add twice; the params
     * must be MarginLayoutParams.
     */
    fun addMargin(addLeftMargin: Int, addTopMargin: Int, addRightMargin: Int, addBottomMargin: Int) {
        (view.layoutParams as ViewGroup.MarginLayoutParams).let { params ->
            params.leftMargin += addLeftMargin
            params.topMargin += addTopMargin
            params.rightMargin += addRightMargin
            params.bottomMargin += addBottomMargin
            view.layoutParams = params
        }
    }

    /**
     * Does nothing when the params are not MarginLayoutParams or the margin is null.
     */
    private fun applyMargins(margin: Rect?) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            margin?.let {
                params.setMargins(it.left, it.top, it.right, it.bottom)
                view.layoutParams = params
            }
        }
    }
}
