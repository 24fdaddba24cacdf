/*
 * Shows terms-of-service rows in a RecyclerView. submitList places a select-all row at position 0
 * and, for accounts whose joined or current country is Korea, a privacy-policy footer at the end.
 * Each row's checked state lives in its TermsData, which the view holders change in place, so the
 * adapter's list holds the check state. Ticking a term row updates its data, reports through
 * onCheck, reports changes of the all-required state through onAllRequiredChecked, and resyncs the
 * select-all row. The select-all row sets every row at once and rebinds the whole list.
 */
package com.zalvovan.uiview.tos.terms

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.termsofservice.R
import com.zalvovan.util.Utils
import java.util.Locale

internal class MultipleTermsAdapter(
    private val onDetailClick: (view: View, termsData: TermsData, itemPosition: Int) -> Unit,
    private val onAllRequiredChecked: (allRequiredChecked: Boolean) -> Unit,
    private val onCheck: ((
        view: View, termsData: TermsData, itemPosition: Int, checked: Boolean) -> Unit)? = null
) : ListAdapter<TermsData, MultipleTermsAdapter.AbstractViewHolder>(
    object : DiffUtil.ItemCallback<TermsData>() {

        /**
         * Two rows count as the same item only when the required flag, title text, URL and checked
         * state all match, so DiffUtil treats a row whose checked state changed as a different
         * item.
         */
        override fun areItemsTheSame(oldItem: TermsData, newItem: TermsData): Boolean =
            oldItem.isRequired == newItem.isRequired &&
                    oldItem.titleAndRequired == newItem.titleAndRequired &&
                    oldItem.url == newItem.url &&
                    oldItem.checked == newItem.checked

        /**
         * Content comparison uses TermsData's equals.
         */
        override fun areContentsTheSame(oldItem: TermsData, newItem: TermsData): Boolean =
            oldItem == newItem
    }
) {
    companion object {

        private const val VIEW_TYPE_SELECT_ALL = 0x00
        private const val VIEW_TYPE_ITEM = 0x01
        private const val VIEW_TYPE_PRIVACY_POLICY = 0x02

        private val TAG = this::class.java.name
    }

    // Last value sent to onAllRequiredChecked; it starts false, so the callback fires on changes
    // only, first when all required terms become checked.
    private var latestRequiredAllChecked: Boolean = false

    // Returns every row after the select-all row, footer included when present: three terms plus a
    // footer give itemCount 5 and return positions 1 to 4.
    fun getItems(): List<TermsData> = mutableListOf<TermsData>().apply {
        for (i in 1 until itemCount) {
            add(getItem(i))
        }
    }

    // Position 0 is always the select-all row; with three terms and a footer, positions 1 to 3 are
    // terms and 4 is the footer.
    override fun getItemViewType(position: Int): Int = run {
        when {
            position == 0 -> VIEW_TYPE_SELECT_ALL
            getItem(position).isFooter -> VIEW_TYPE_PRIVACY_POLICY
            else -> VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder =
        when (viewType) {
            VIEW_TYPE_SELECT_ALL -> SelectAllViewHolder(parent)
            VIEW_TYPE_PRIVACY_POLICY -> PrivacyPolicyViewHolder(parent)
            else -> ItemViewHolder(parent)
        }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        val termsData = getItem(position)
        holder.bind(termsData)
    }

    // Changes the list passed in: a default TermsData goes in at index 0 as the select-all row,
    // and a footer row is appended when the privacy policy is viewable. Callers must pass a fresh
    // list of term rows only, since passing the same list again adds a second header and footer. A
    // null list passes through and clears the adapter.
    override fun submitList(list: MutableList<TermsData>?) {
        if (list != null) {
            list.add(0, TermsData())
            if (isPrivacyPolicyViewable()) {
                list.add(TermsData(url = getPrivacyPolicyUrl(), isFooter = true))
            }
        }
        super.submitList(list)
    }

    // True when every row after position 0, footer aside, is checked; with no term rows it returns
    // true.
    private fun isAllChecked(): Boolean {
        for (i in 1 until itemCount) {
            if (i < itemCount && !getItem(i).checked
                && !getItem(i).isFooter
            ) {
                return false
            }
        }
        return true
    }

    // A missing PlatformDetails value becomes an empty string.
    private fun getPrivacyPolicyUrl(): String =
        PlatformDetails.get("termsPrivacyKRLink").orEmpty().run {
            Log.d(TAG, "termsPrivacyKRLink: $this")
            this
        }

    private fun isPrivacyPolicyViewable(): Boolean = SessionImpl.getInstance().let {
        // The joined country code wins over the current one; with neither, the empty string
        // matches no country and no footer is shown.
        val countryCode = it.joinedCountryCode ?: it.countryCode ?: ""
        val isJoinedFromKorea = countryCode.equals(Locale.KOREA.country, true).run {
            Log.d(TAG, "isJoinedFromKorea : $this (countryCode: $countryCode)")
            this
        }
        // A link made only of whitespace also hides the footer.
        isJoinedFromKorea && getPrivacyPolicyUrl().trim().isNotEmpty()
    }

    abstract class AbstractViewHolder(parent: ViewGroup, layout: Int)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

        abstract fun bind(termsData: TermsData)
    }

    @SuppressLint("ResourceType")
    private inner class ItemViewHolder(parent: ViewGroup)
        : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item) {

        private val checkBox = itemView.findViewById<CheckBox>(R.id.nm_tos_item_checkbox)
        private val detailButton = itemView.findViewById<ImageButton>(R.id.nm_tos_item_detail_button)

        /**
         * Orientation seen at the last height adjustment; -1 matches no real orientation, so a
         * holder's first adjustment always waits for a post.
         */
        private var latestOrientation: Int = -1

        override fun bind(termsData: TermsData) {
            initDetailButton(termsData)
            initCheckBox(termsData)
        }

        private fun initDetailButton(termsData: TermsData): Unit = detailButton.run {
            // The detail button shows only when the term has content and a non-empty URL.
            visibility = if (termsData.isExistContent && termsData.url.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            setOnClickListener {
                // adapterPosition is read at click time, so a recycled or moved holder reports its
                // current row; clicks while the row is being removed are dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onDetailClick(it, termsData, adapterPosition)
            }
        }

        private fun initCheckBox(termsData: TermsData): Unit = checkBox.run {
            text = termsData.titleAndRequired
            // The listener of the row bound before must not see the new row's state.
            setOnCheckedChangeListener(null)
            isChecked = termsData.checked
            buttonDrawable = ColorDrawable(Color.TRANSPARENT)

            // Both adjustments depend on the text set just above, so they run after it.
            adjustForLastItem()
            adjustHeightByLineCount()

            // Attached last, so setting isChecked above does not fire it.
            setOnCheckedChangeListener { buttonView, isChecked ->
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                // Writes into the shared TermsData, so getItems and the all-checked scans see the
                // change without a new submitList.
                termsData.checked = isChecked
                onCheck?.invoke(buttonView, termsData, adapterPosition, isChecked)

                // Scans all rows; the callback fires only when the result flips, so checking the
                // last unchecked required term sends true once.
                val requiredAllChecked = isAllRequiredChecked()
                if (requiredAllChecked != latestRequiredAllChecked) {
                    latestRequiredAllChecked = requiredAllChecked
                    onAllRequiredChecked(requiredAllChecked)
                }

                syncSelectAll()
            }
        }

        private fun adjustForLastItem(): Unit = checkBox.run {
            // Index of the last term row: five rows ending in a footer give 5 - 1 - 1 = 3.
            val last = itemCount - 1 - if (getItems().last().isFooter) 1 else 0

            var contentPaddingDimen = 0
            // Only the last term row gets the bordered background and 8.5 dp bottom padding; every
            // other row resets the padding to 0, which matters because holders are recycled
            // between positions.
            if (adapterPosition == last) {
                setBackgroundResource(R.drawable.nm_tos_multiple_item_background)
                contentPaddingDimen = Utils.dpToPixel(8.5f, itemView.context)
            } else {
                setBackgroundResource(R.drawable.nm_tos_multiple_item_background_without_bottom_border)
            }

            (parent as View).let { parent ->
                parent.setPadding(
                    parent.paddingLeft, parent.paddingTop,
                    parent.paddingRight, contentPaddingDimen
                )
            }
        }

        // Waits for layout to know the line count, retrying a limited number of times.
        private fun adjustHeightByLineCount(retryCount: Int = 0): Unit = checkBox.run {
            // Calls with retryCount 0 to 5 may post another attempt, so at most six retries run
            // before it gives up and leaves the height unchanged.
            if(retryCount > 5) {
                Log.e(MultipleTermsAdapter::class.simpleName, "adjustHeightByLineCount : Infinite loop")
                return
            }

            // lineCount is 0 until the text is laid out, and rotation can change wrapping, so
            // either case defers to a later pass of the message loop.
            if (lineCount == 0 || latestOrientation != resources.configuration.orientation) {
                latestOrientation = resources.configuration.orientation
                post {
                    adjustHeightByLineCount(retryCount + 1)
                }
                return
            }

            val heightDimen = when {
                lineCount >= 3 -> Utils.dpToPixel(69f, itemView.context)
                lineCount >= 2 -> Utils.dpToPixel(51f, itemView.context)
                else -> Utils.dpToPixel(41f, itemView.context)
            }

            setHeight(heightDimen)
            // Text beyond three lines is cut, matching the tallest height step.
            setMaxLines(3)
            return
        }

        private fun syncSelectAll() {
            val allChecked = isAllChecked()
            // Row 0 is touched only when its stored state differs, which avoids needless rebinds
            // of the select-all row.
            if (allChecked != getItem(0).checked) {
                getItem(0).checked = allChecked
                notifyItemChanged(0)
            }
        }

        /**
         * Starts at position 0, so the select-all row counts too whenever its isRequired is set;
         * the footer is skipped.
         */
        private fun isAllRequiredChecked(): Boolean {
            for (i in 0 until itemCount) {
                if (getItem(i).isRequired && !getItem(i).checked && !getItem(i).isFooter) {
                    return false
                }
            }
            return true
        }
    }

    @SuppressLint("ResourceType")
    private inner class SelectAllViewHolder(parent: ViewGroup)
        : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item_select_all) {

        private val checkBox = itemView.findViewById<CheckBox>(R.id.nm_tos_select_all_checkbox)

        override fun bind(termsData: TermsData): Unit = checkBox.run {
            isChecked = termsData.checked
            // isAllChecked is read at click time: if every term is checked, all are unchecked;
            // otherwise all are checked.
            setOnClickListener { setAllChecked(!isAllChecked()) }
            buttonDrawable = ColorDrawable(Color.TRANSPARENT)
        }

        /**
         * Sets every row, select-all and footer included, then rebinds all of them. Term listeners
         * are detached during rebinding, so this path calls neither onCheck nor
         * onAllRequiredChecked.
         */
        private fun setAllChecked(checked: Boolean) {
            for (i in 0 until itemCount) {
                getItem(i).checked = checked
            }
            notifyDataSetChanged()
        }
    }

    private inner class PrivacyPolicyViewHolder(parent: ViewGroup)
        : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item_privacy_policy) {

        private val linkText = itemView.findViewById<TextView>(R.id.nm_tos_privacy_policy_link_text)

        override fun bind(termsData: TermsData) {
            // Passes the footer row, whose url holds the privacy-policy link, to the same detail
            // callback the term rows use.
            linkText.setOnClickListener { onDetailClick(it, termsData, adapterPosition) }
        }
    }
}
