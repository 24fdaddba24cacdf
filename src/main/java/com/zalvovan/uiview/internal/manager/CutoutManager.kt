/*
 * Moves on-screen controls out of the display cutout and describes the cutout as JSON for the web
 * page. When the cutout changes, dim mode gives extra margin only to the safe area container,
 * using the inset left after the margins already set on the dim layout and close button. Otherwise
 * each enabled control gets margins through MarginHelper on the listed sides, and the controller
 * bar gets side padding. Only the non-dim path calls sendCutoutInfoToWeb. getJsCutoutFunctionParam
 * builds its JSON from the inherited cutoutInfo.
 */
package com.zalvovan.uiview.internal.manager

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.ViewUtil.pixelToDp
import org.json.JSONArray
import org.json.JSONObject

open class CutoutManager(
    activity: Activity,
    private val viewManager: BaseViewManager,
    private val config: WebViewConfig.Value
) : BaseCutoutManager(activity, viewManager.mainFrame, viewManager.webView) {

    companion object {
        private val TAG = CutoutManager::class.java.name
    }

    /**
     * Returns the name of the page-side function that receives the cutout data.
     */
    override fun getJsCutoutFunctionName(): String? = "setCutout"

    @TargetApi(Build.VERSION_CODES.P)
    override fun onChangedCutout(cutout: DisplayCutout) {
        Log.d(TAG, "onChangedCutout")
        val safeInsetTop = cutout.safeInsetTop
        val safeInsetBottom = cutout.safeInsetBottom
        val safeInsetLeft = cutout.safeInsetLeft
        val safeInsetRight = cutout.safeInsetRight

        if(config.useDim) {
            val dim : ViewGroup? = viewManager.dimmedLayout
            val dimLayoutParams = dim?.layoutParams as? ViewGroup.MarginLayoutParams

            // Subtracts margin already on the dim layout and clamps at zero: a left inset of 80
            // with a 30 margin gives 50, and with a 100 margin gives 0.
            val leftInset = maxOf(safeInsetLeft - (dimLayoutParams?.leftMargin ?: 0), 0)
            val bottomInset = maxOf(safeInsetBottom - (dimLayoutParams?.bottomMargin ?: 0), 0)

            val closeButton : Button? = viewManager.closeButton
            val closeButtonLayoutParams = closeButton?.layoutParams as? ViewGroup.MarginLayoutParams


            // Top and right insets are measured against the close button's margins, while left and
            // bottom use the dim layout's.
            val topInset = maxOf(safeInsetTop - (closeButtonLayoutParams?.topMargin ?: 0), 0)
            val rightInset = maxOf(safeInsetRight - (closeButtonLayoutParams?.rightMargin ?: 0), 0)

            viewManager.safeArea?.let{
                val marginHelper = MarginHelper.with(it)
                // Calls restore, add and save in this order so the margin is rebuilt from the
                // stored values on each callback.
                marginHelper.restoreOriginMargin()
                marginHelper.addMargin(leftInset, topInset, rightInset, bottomInset)
                marginHelper.saveCurrentMargin()
            }
        } else {
            // Each gravity names a side whose cutout inset this view takes as margin, so the close
            // button is shifted only on the right.
            viewManager.safeArea?.let { MarginHelper.with(it).onChangedCutout(cutout, Gravity.TOP, Gravity.BOTTOM) }
            viewManager.closeButton?.let { MarginHelper.with(it).onChangedCutout(cutout, Gravity.RIGHT) }
            if (config.useTitleBar) {
                viewManager.titleText?.let { MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT, Gravity.RIGHT) }
            }
            if (config.useFloatingBackButton) {
                viewManager.floatingBackButton?.let { MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT) }
            }
            if (config.useNotShowToday) {
                viewManager.notShowToday?.let { MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT) }
            }
            if (config.useControllerBar) {
                // Sets only horizontal padding, which replaces any top and bottom padding with
                // zero.
                viewManager.controllerBar?.setPadding(safeInsetLeft, 0, safeInsetRight, 0)
            }
        }

        /** web */
        if(!config.useDim) {
            sendCutoutInfoToWeb()
        }
    }

    /**
     * Returns null when cutoutInfo is null, so no JSON is produced.
     */
    override fun getJsCutoutFunctionParam(): String? {
            var param: String? = null

            cutoutInfo?.let {
                val json = JSONObject()
                json.put("rotation", it.screenOrientation.toString())

                // Builds a top, right, bottom, left string in dp. Top and bottom are always 0px,
                // so the page only sees side insets.
                val margin = StringBuilder()
                    .append("0px ")
                    .append(pixelToDp(it.safeInsetRight))
                    .append("px 0px ")
                    .append(pixelToDp(it.safeInsetLeft))
                    .append("px")
                    .toString()

                json.put("margin", margin)

                val areas = JSONArray()
                // Each bounding rect becomes one string in the same top, right, bottom, left
                // order, giving one entry per cutout area.
                for(rect in it.boundingRect) {
                    val area = StringBuilder()
                        .append(pixelToDp(rect.top))
                        .append("px ")
                        .append(pixelToDp(rect.right))
                        .append("px ")
                        .append(pixelToDp(rect.bottom))
                        .append("px ")
                        .append(pixelToDp(rect.left))
                        .append("px")
                        .toString()
                    areas.put(area)
                }
                json.put("area", areas)

                Log.d(TAG, "Cutout JsonString : $json")
                param = json.toString()
            }

            return param
        }

}
