/*
 * Checks for an activity and a session player, then asks getTermsData for the undecided terms.
 * Those terms are shown in a full-screen dialog, or the listener is told of a close or a failure.
 * The agree button stays enabled only while every required row that is not a footer is checked;
 * both the adapter callback and a data observer keep it current. On agree, the choices of all rows
 * that are not footers go to agree and then to the listener, with unchecked optional rows as
 * false.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.WebView
import com.zalvovan.util.Utils

/**
 * The terms flow of TermsOfService.execute(TERMS_OF_SERVICE): TermsOfServiceManager decides what
 * is undecided; those terms are shown in a screen of MultipleTermsAdapter rows. Agreeing saves
 * and posts the choices and closes with them. The screen cannot be canceled.
 */
object TermsView : TermsOfServiceManager() {
    private const val API_CODE = -5000

    override fun getApiCode(): Int = API_CODE

    /**
     * onOpened runs when the screen is shown. Already agreed and empty terms close at once.
     */
    @JvmStatic
    fun show(listener: TermsListener?, onOpened: Runnable?) {
        val activity = ActivityManager.getInstance().activity
        // An empty player ID fails the same as a missing session, before any storage or network
        // work.
        if (activity == null || SessionImpl.getInstance().playerID.isNullOrEmpty()) {
            onFailed(listener, TermsListener.RESULT_FAILED_NOT_CREATE_SESSION, 'e')
            return
        }

        getTermsData(activity.applicationContext, TermsCommand()) { result, list ->
            when {
                // Only the success code with a nonempty list opens the screen; any other
                // nonnegative code closes without a map, and a negative code fails.
                result.first == TermsListener.RESULT_CLOSED_SUCCESS.first && !list.isNullOrEmpty() ->
                    showScreen(activity, list, listener, onOpened)
                // Already agreed, terms empty (and success with nothing left to decide).
                result.first >= 0 -> onClosed(listener, result, null, 'd')
                else -> onFailed(listener, result, 'e')
            }
        }
    }

    private fun showScreen(activity: Activity, list: MutableList<TermsData>, listener: TermsListener?, onOpened: Runnable?) {
        // The terms arrive by callback, so the activity may have finished meanwhile, and showing a
        // dialog on it could fail.
        if (activity.isFinishing) {
            onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, 'e')
            return
        }
        val padding = Utils.dpToPixel(16f, activity)
        val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar)
        val agreeButton = Button(activity).apply {
            setText(R.string.nm_tos_agree)
            // Taken from the incoming list so the button starts in the right state before any row
            // changes.
            isEnabled = isAllRequiredChecked(list)
        }
        val adapter = MultipleTermsAdapter(
            onDetailClick = { _, termsData, _ -> WebView.contents(termsData.url).show() },
            onAllRequiredChecked = { agreeButton.isEnabled = it }
        )
        // The select-all row changes the items without a check callback.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                agreeButton.isEnabled = isAllRequiredChecked(adapter.getItems())
            }
        })
        val title = TextView(activity).apply {
            setText(R.string.nm_tos_terms_title)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        val recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, padding, padding)
            addView(title)
            // Height 0 with weight 1 lets the list take the space left between the title and the
            // button.
            addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(agreeButton)
        }

        agreeButton.setOnClickListener {
            val items = adapter.getItems()
            // A second check against the current items, made in addition to the button's enabled
            // state.
            if (!isAllRequiredChecked(items)) return@setOnClickListener
            // Example: required A checked, optional B unchecked and a footer give {A=true,
            // B=false}, with the footer left out.
            val agreementMap = items.filter { !it.isFooter }.associate { it.termsCode to it.checked }
            dialog.dismiss()
            TermsOfServiceManager.agree(activity.applicationContext, agreementMap)
            onClosed(listener, TermsListener.RESULT_CLOSED_SUCCESS, agreementMap, 'd')
        }

        dialog.setContentView(root)
        // Back and outside taps cannot close the dialog, so once it is shown the listener hears
        // from it only through the agree button.
        dialog.setCancelable(false)
        dialog.setOnShowListener { onOpened?.run() }
        adapter.submitList(list)
        dialog.show()
    }

    private fun isAllRequiredChecked(items: List<TermsData>): Boolean =
        items.none { it.isRequired && !it.checked && !it.isFooter }
}
