/*
 * Records the display cutout's safe insets and bounding rects for an activity in immersive mode
 * and passes them to a page in a WebView. Construction posts a runnable that checks the API level,
 * immersive mode and rootView, then installs a window-insets listener on rootView. The listener
 * notifies the subclass through onChangedCutout, filters the bounding rects and stores a
 * CutoutInfo. sendCutoutInfoToWeb reads that shared state, so it does nothing until the runnable
 * and listener have run.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil
import java.util.ArrayList

@TargetApi(Build.VERSION_CODES.P)
abstract class BaseCutoutManager(protected val activity: Activity,
	                                 internal val rootView: View?,
                                 private val webView: WebView?) {

  /**
   * Stays null until the listener sees a non-null cutout; each later insets pass with a cutout
   * replaces it.
   */
  protected var cutoutInfo: CutoutInfo? = null

  /**
   * Written only by the posted runnable, so it reads false until that runnable has run.
   */
  internal var activityImmersiveMode = false

  data class CutoutInfo(
      val screenOrientation: Int,
      val safeInsetTop: Int,
      val safeInsetBottom: Int,
      val safeInsetLeft: Int,
      val safeInsetRight: Int,
      val boundingRect: ArrayList<Rect>
  )

  abstract fun onChangedCutout(cutout: DisplayCutout)

  abstract fun getJsCutoutFunctionName(): String?

  abstract fun getJsCutoutFunctionParam(): String?

  init {
    /**
     * Deferred with a Handler so the checks run after the constructor returns; the no-argument
     * Handler binds to the constructing thread's Looper.
     */
    val runnable = object : Runnable {
      override fun run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          return
        }

        activityImmersiveMode = ViewUtil.isImmersiveMode(activity.window) // IMMERSIVE mode
        if (activityImmersiveMode == false) {
          Log.d(TAG, "init : not ImmersiveMode")
          return
        }

        if (rootView == null) {
          Log.d(TAG, "init : rootView is null")
          return
        }

        Log.d(TAG, "init")
        val listener = View.OnApplyWindowInsetsListener { view, windowInsets ->
          if (windowInsets == null) {
            Log.d(TAG, "onApplyWindowInsets : WindowInsets is null")
            return@OnApplyWindowInsetsListener windowInsets
          }

          val displayCutout: DisplayCutout? = windowInsets.displayCutout
          if (displayCutout == null) {
            Log.d(TAG, "onApplyWindowInsets : displayCutout is null")
            return@OnApplyWindowInsetsListener windowInsets
          }

          val safeTop: Int = displayCutout.safeInsetTop
          val safeBottom: Int = displayCutout.safeInsetBottom
          val safeLeft: Int = displayCutout.safeInsetLeft
          val safeRight: Int = displayCutout.safeInsetRight
          Log.d(TAG, "safeInsets(original): $safeLeft, $safeTop, $safeRight, $safeBottom")

          // Subclasses are notified before the filtered rects are stored in cutoutInfo.
          onChangedCutout(displayCutout)

          val boundingRect = ArrayList<Rect>()

          val realMetrics = DisplayMetrics()
          val windowManager: WindowManager = activity.getWindowManager()
          windowManager.getDefaultDisplay().getRealMetrics(realMetrics)

          // keep only rects that reach into the safe area
          val cutoutRects: List<Rect>? = displayCutout.getBoundingRects()
          if (cutoutRects != null) {
            for (rect in cutoutRects) {
              // A rect is skipped when it ends inside the top inset, e.g. safeTop 80 and
              // rect.bottom 80.
              if (safeTop != 0 && safeTop >= rect.bottom) {
                Log.d(TAG, "skip top bounding rect")
                continue
              }
              // With heightPixels 2400 and safeBottom 100, a rect whose top is at 2300 or lower
              // lies inside the bottom inset and is skipped.
              if (safeBottom != 0 && realMetrics.heightPixels - safeBottom <= rect.top) {
                Log.d(TAG, "skip bottom bounding rect")
                continue
              }

              boundingRect.add(rect)
            }

          }

          cutoutInfo = CutoutInfo(activity.getResources().getConfiguration().orientation, safeTop, safeBottom, safeLeft, safeRight, boundingRect)

          return@OnApplyWindowInsetsListener windowInsets
        }

        val window: Window? = activity.getWindow()
        val insets = window?.getDecorView()?.getRootWindowInsets()
        // Runs the listener once with the decor view's current insets so cutoutInfo is filled
        // without waiting for the next insets dispatch.
        listener.onApplyWindowInsets(rootView, insets)
        rootView.setOnApplyWindowInsetsListener(listener)
      }
    }
    Handler().post(runnable)
  }

  fun sendCutoutInfoToWeb() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return
    }

    if (activityImmersiveMode == false) {
      Log.d(TAG, "sendCutoutInfoToWeb : not ImmersiveMode")
      return
    }

    if (cutoutInfo == null) {
      Log.d(TAG, "sendCutoutInfoToWeb : cutoutInfo is null")
      return
    }

    if (getJsCutoutFunctionName() != null) {
      // typeof returns a JSON-encoded string, so a defined function arrives as "function" with its
      // quotes, compared ignoring case.
      webView?.evaluateJavascript("typeof ${getJsCutoutFunctionName()}",
        ValueCallback { value ->
          if (value.isNullOrEmpty() || value.equals("\"function\"", true) == false) {
            Log.d(TAG, "not defined Cutout function")
            return@ValueCallback
          }

          val callbackName: String? = getJsCutoutFunctionName()
          val param: String? = getJsCutoutFunctionParam()
          // A null param gives an empty argument list, calling the function with no arguments.
          webView.evaluateJavascript("$callbackName(${param?:""})", null)
        })
    }
  }

  companion object {
    internal val TAG = BaseCutoutManager::class.java.name
  }
}
