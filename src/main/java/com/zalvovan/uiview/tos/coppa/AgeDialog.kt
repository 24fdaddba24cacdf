/*
 * Collects a birth date for an age check and reports it through a Listener. The companion's show()
 * builds the dialog on the main thread, keeps it in a SoftReference, and routes its show, cancel
 * and dismiss events to the Listener. Inside the dialog, tapping the date text opens a
 * DatePickerDialog. The picked date is clamped to today, stored in birthDate and shown in the
 * views, and the button then passes the formatted date and computed age to onClosed. The other
 * companion functions forward to whichever dialog the reference still holds, and do nothing once
 * it is cleared or collected.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.termsofservice.databinding.NmTosAgeBinding
import com.zalvovan.uiview.tos.TosUtil
import java.lang.ref.SoftReference
import java.text.DateFormat
import java.util.Calendar

/**
 * Instances are only created by the companion's show(), which also attaches the listener
 * callbacks.
 */
class AgeDialog private constructor(
    private val activity: Activity,
    private val defaultDate: String?,
    theme: Int,
    private val listener: Listener?,
) : Dialog(activity, theme) {

    private lateinit var binding: NmTosAgeBinding
    private var datePickerDialog: DatePickerDialog? = null
    private var birthDate: Calendar? = null
    /**
     * Computed once on first use, and then applied to both this window and the date picker's
     * window so they match the activity.
     */
    private val activityImmersiveMode: Boolean by lazy { TosUtil.isImmersiveMode(activity.window) }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")

        // Window features must be requested before setContentView, which is why this setup runs
        // ahead of super.onCreate and inflation.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#cc000000")))
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        val wflags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        window?.setFlags(wflags, wflags)

        TosUtil.setImmersiveMode(window, activityImmersiveMode)

        // The cutout mode is copied from the activity, and the attributes are reassigned so that
        // the change takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.attributes?.let {
                it.layoutInDisplayCutoutMode = activity.window.attributes.layoutInDisplayCutoutMode
                window?.attributes = it
            }
        }

        super.onCreate(savedInstanceState)

        binding = NmTosAgeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViews()
        initDefaultDate()
    }

    /**
     * This also runs from onConfigurationChanged. It resets the line and button to the disabled
     * color, so applyBirthDateSelectedView must follow it to restore the enabled look when a date
     * exists.
     */
    private fun initViews() {
        binding.nmTosAgeLine.setBackgroundColor(COLOR_DISABLED)
        binding.nmTosAgeButton.apply {
            setBackgroundColor(COLOR_DISABLED)
            setOnClickListener {
                processClose()
            }
        }
        binding.nmTosAgeText.setOnClickListener {
            showDatePickerDialog()
        }

        // mutate() gives this bar its own drawable state, so the tint does not spread to other
        // users of the same drawable. API 29+ uses BlendModeColorFilter; older versions use the
        // PorterDuff overload.
        val drawable = binding.nmTosAgeProgress.indeterminateDrawable?.mutate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(COLOR_ENABLED, BlendMode.SRC_IN)
        } else {
            drawable?.setColorFilter(COLOR_ENABLED, PorterDuff.Mode.SRC_IN)
        }
        binding.nmTosAgeProgress.indeterminateDrawable = drawable
    }

    /**
     * Passing true locks the date text and button and shows the spinner. Passing false re-enables
     * them in the enabled color even without a date, although processClose still ignores clicks
     * until one is picked.
     */
    fun setProgress(isProgress: Boolean) {
        binding.nmTosAgeText.isClickable = !isProgress
        binding.nmTosAgeLine.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        binding.nmTosAgeButton.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        binding.nmTosAgeButton.isEnabled = !isProgress
        binding.nmTosAgeProgress.visibility = if (isProgress) View.VISIBLE else View.GONE
    }

    private fun showDatePickerDialog() {
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH)
        val day = now.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(activity, { _, selectedYear, selectedMonthOfYear, selectedDayOfMonth ->
            val selectedDate = Calendar.getInstance()
            // The Calendar keeps the current time of day, so picking today at 14:05 gives a value
            // a few milliseconds after now. The clamp below pulls it back to now.
            selectedDate[selectedYear, selectedMonthOfYear] = selectedDayOfMonth
            if (selectedDate.timeInMillis > now.timeInMillis) {
                selectedDate.timeInMillis = now.timeInMillis
            }
            birthDate = selectedDate
            Log.v(TAG, "selectedDate : $birthDate")
            applyBirthDateSelectedView()
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }, year, month, day).apply {
            datePicker.maxDate = now.timeInMillis
        }

        // When the picker appears, it copies the immersive mode and clears the flag set before
        // show(). It then clicks the system year header so the picker opens on year selection. The
        // safe call skips the click if the view isn't found.
        dialog.setOnShowListener {
            TosUtil.setImmersiveMode(dialog.window, activityImmersiveMode)
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            val dateViewId = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android")
            val dateYearLayout = dialog.datePicker.findViewById<View>(dateViewId)
            dateYearLayout?.performClick()
        }

        dialog.setOnDismissListener {
            // Clearing the reference stops setVisible from re-showing a dismissed picker.
            datePickerDialog = null
        }

        // This check runs after the dialog is built but before it is shown, so nothing appears for
        // a finishing activity.
        if (activity.isFinishing) {
            Log.w(TAG, "activity is finishing")
            return
        }

        // The window is added as not focusable, and the show listener then makes it focusable.
        // This is the same order the companion uses for this dialog.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        datePickerDialog = dialog
        dialog.show()
    }

    private fun applyBirthDateSelectedView() {
        // The local copy lets the mutable property be smart-cast to non-null.
        val birthDate = birthDate
        if (birthDate == null) {
            Log.w(TAG, "birthDate == null")
            return
        }
        binding.nmTosAgeLine.setBackgroundColor(COLOR_ENABLED)

        // Uses the locale's short date form, for example "1/2/03" in a US locale.
        binding.nmTosAgeText.text = DateFormat.getDateInstance(DateFormat.SHORT).format(birthDate.time)
        binding.nmTosAgeButton.setBackgroundColor(COLOR_ENABLED)
        binding.nmTosAgeTextSmall.visibility = View.VISIBLE
    }

    private fun initDefaultDate() {
        if (defaultDate.isNullOrEmpty()) {
            Log.d(TAG, "coppaDefaultDate is empty")
            return
        }

        // When parsing returns null, no date is set and the line and button keep the disabled
        // color.
        val calendar = TosUtil.parseCalendar(defaultDate)
        if (calendar == null) {
            Log.d(TAG, "Date parsing failed")
            return
        }
        birthDate = calendar
        applyBirthDateSelectedView()
    }

    /**
     * Does nothing without a date or when formatDateString gives null. The dialog dismisses itself
     * only when the listener returns false; with no listener it stays open.
     */
    private fun processClose() {
        val birthDate = birthDate
        if (birthDate == null) {
            Log.w(TAG, "birthDate == null")
            return
        }

        val date = TosUtil.formatDateString(birthDate)
            ?: return

        // The age is derived from the same birthDate and passed to onClosed together with the
        // formatted string.
        val age = TosUtil.parseAge(birthDate)
        Log.v(TAG, "birthDate : $date, age : $age")

        if (listener != null && !listener.onClosed(date, age)) {
            dismiss()
        }
    }

    /**
     * Re-runs the view setup and then restores the date-selected look, so a date picked before the
     * change is still shown.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        initViews()
        applyBirthDateSelectedView()
    }

    private val visibilityHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Showing waits 300 ms and cancels any earlier pending show, so rapid calls end in a single
     * show of this dialog followed by the picker on top. Hiding happens at once, picker first.
     */
    fun setVisible(isVisible: Boolean) {
        if (isVisible) {
            visibilityHandler.removeCallbacksAndMessages(null)
            visibilityHandler.postDelayed({
                show()
                datePickerDialog?.show()
            }, 300)
        } else {
            datePickerDialog?.hide()
            hide()
        }
    }

    /**
     * onOpened fires when the dialog shows. onFailed fires on a finishing activity or on cancel.
     * onClosed receives the picked date and age when the button is pressed.
     */
    interface Listener {
        fun onOpened()
        fun onFailed()
        fun onClosed(birthDate: String, age: Int): Boolean
    }

    companion object {
        private val TAG: String = "AgeDialog"
        private val COLOR_DISABLED: Int = Color.parseColor("#d7d6d6")
        private val COLOR_ENABLED: Int = Color.parseColor("#fd5338")
        /**
         * The soft reference lets the dialog be collected. After that, every forwarding function
         * in the companion does nothing.
         */
        private var dialogRef: SoftReference<AgeDialog>? = null

        @JvmOverloads
        fun show(
            activity: Activity,
            defaultDate: String? = null,
            listener: Listener?,
        ) {
            if (activity.isFinishing) {
                Log.w(TAG, "activity is finishing")
                listener?.onFailed()
                return
            }
            // Creation is posted to the main looper, so show() returns before the dialog exists.
            // An isShowing() call made right away can still report the previous dialog or false.
            handler.post {
                val dialog = AgeDialog(activity, defaultDate, android.R.style.Theme_Material_NoActionBar, listener)
                dialog.setOnShowListener {
                    listener?.onOpened()
                }
                // Cancelling reports onFailed; the dismiss listener still runs afterwards and
                // clears dialogRef, unless a newer dialog holds it.
                dialog.setOnCancelListener {
                    listener?.onFailed()
                }
                dialog.setOnDismissListener {
                    // The identity check stops an older dialog that is being dismissed from
                    // clearing the reference to a newer one.
                    if (dialogRef?.get() === dialog) {
                        dialogRef?.clear()
                        dialogRef = null
                    }
                }
                // A newer dialog replaces the reference. An older dialog still on screen can then
                // no longer be reached through these functions.
                dialogRef = SoftReference(dialog)
                dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                dialog.show()
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }

        fun dismiss() {
            dialogRef?.get()?.dismiss()
        }

        fun setProgress(isProgress: Boolean) {
            dialogRef?.get()?.setProgress(isProgress)
        }

        fun isShowing(): Boolean {
            return dialogRef?.get()?.isShowing ?: false
        }

        fun onConfigurationChanged(newConfig: Configuration) {
            dialogRef?.get()?.onConfigurationChanged(newConfig)
        }

        fun setVisible(isVisible: Boolean) {
            dialogRef?.get()?.setVisible(isVisible)
        }

        private val handler = Handler(Looper.getMainLooper())
    }
}
