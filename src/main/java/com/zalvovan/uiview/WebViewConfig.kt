/*
 * Collects optional web view settings, with null meaning unset, from fluent setters, Unity JSON
 * and other configs, then settles them into a Value. Setters store values at once. byGMC2 calls
 * only queue lambdas that read the session's URL table later. resolveGMC2 runs and empties that
 * queue at the start of both update* methods and of build, so each queued read is applied at most
 * once and, when its value is present, overrides an earlier setter. build then fills every unset
 * field with its default.
 */
package com.zalvovan.uiview

import com.zalvovan.core.SessionImpl
import org.json.JSONObject

/**
 * How a web view looks. Only the fields a setter touched are "set"; update* copies set fields only,
 * and build() fills the rest with the defaults of Value. View fields are the bars, buttons and
 * colours; web fields are extraUserAgent and userData.
 */
class WebViewConfig {

    /**
     * update maps Unity's int 1 to USE, 2 to NOT_USE and anything else to NONE; an unset mode
     * builds as NONE.
     */
    enum class ImmersiveMode { NONE, USE, NOT_USE }

    /**
     * Every button is on by default; update uses the same true default for each key that is
     * missing.
     */
    class ControllerBarConfig(
        val useBack: Boolean = true,
        val useForward: Boolean = true,
        val useRefresh: Boolean = true,
        val useBrowser: Boolean = true,
        val useShare: Boolean = true
    ) {
        override fun toString() =
            "{useBack=$useBack, useForward=$useForward, useRefresh=$useRefresh, useBrowser=$useBrowser, useShare=$useShare}"
    }

    /**
     * The settled configuration a dialog is built from.
     */
    class Value(
        val useTitleBar: Boolean,
        val useDim: Boolean,
        val strokeColor: String,
        val useFloatingBackButton: Boolean,
        val useControllerBar: Boolean,
        val controllerBarConfig: ControllerBarConfig,
        val useProgressBar: Boolean,
        val useNotShowToday: Boolean,
        val useImmersiveSticky: ImmersiveMode,
        val extraUserAgent: String?,
        val userData: HashMap<String, String>
    )

    companion object {
        const val DEFAULT_STROKE_COLOR = "#FFFFFF"

        /** The GMC2 key byGMC2StrokeColor() reads when no key is given. */
        const val GMC2_STROKE_COLOR = "strokeColor"
    }

    /**
     * Each field stays null until something sets it. update* skips null fields of the other
     * config, and build replaces them with defaults.
     */
    private var useTitleBar: Boolean? = null
    private var useDim: Boolean? = null
    private var strokeColor: String? = null
    private var useFloatingBackButton: Boolean? = null
    private var useControllerBar: Boolean? = null
    private var controllerBarConfig: ControllerBarConfig? = null
    private var useProgressBar: Boolean? = null
    private var useNotShowToday: Boolean? = null
    private var useImmersiveSticky: ImmersiveMode? = null
    private var useGNB: Boolean? = null
    private var extraUserAgent: String? = null
    private var userData: HashMap<String, String>? = null

    /**
     * GMC2 reads wait until the config is merged (the show), since the table may load after the
     * contents are made; they run in call order after the fixed setters, so a present GMC2 value wins.
     */
    private val gmc2Reads = ArrayList<(WebViewConfig) -> Unit>()

    fun useTitleBar(use: Boolean) = apply { useTitleBar = use }
    fun useDim(use: Boolean) = apply { useDim = use }
    fun strokeColor(color: String) = apply { strokeColor = color }
    fun useFloatingBackButton(use: Boolean) = apply { useFloatingBackButton = use }
    fun useControllerBar(use: Boolean) = apply { useControllerBar = use }
    fun useProgressBar(use: Boolean) = apply { useProgressBar = use }
    fun useNotShowToday(use: Boolean) = apply { useNotShowToday = use }
    fun useImmersiveSticky(mode: ImmersiveMode) = apply { useImmersiveSticky = mode }
    fun useGNB(use: Boolean) = apply { useGNB = use }

    /**
     * Applies the GMC2 value of key ("true"/"false") when the table has it.
     */
    fun byGMC2Boolean(key: String, applier: (WebViewConfig, Boolean) -> Unit) = apply {
        // Queues the read rather than running it; gmc2 is called only at resolve time. A missing
        // value or one other than true/false in any case changes nothing. For example, "TRUE"
        // applies true and "yes" applies nothing.
        gmc2Reads += { config ->
            val value = gmc2(key)
            if (value.equals("true", true) || value.equals("false", true)) {
                applier(config, value.equals("true", true))
            }
        }
    }

    /**
     * Applies the GMC2 colour of key when the table has one.
     */
    fun byGMC2StrokeColor(key: String = GMC2_STROKE_COLOR) = apply {
        // An empty string is treated like a missing value, so it never replaces the colour.
        gmc2Reads += { config -> gmc2(key)?.takeIf { it.isNotEmpty() }?.let { config.strokeColor(it) } }
    }

    /**
     * Null when there is no session instance.
     */
    private fun gmc2(key: String): String? = SessionImpl.getInstance()?.getUrl(key)

    private fun resolveGMC2() {
        // Copied and cleared before running, so reads queued while these run are not iterated now
        // and wait for the next resolve.
        val reads = ArrayList(gmc2Reads)
        gmc2Reads.clear()
        reads.forEach { it(this) }
    }

    /**
     * Keys as Unity sends them; a null object changes nothing.
     */
    fun update(json: JSONObject?): WebViewConfig = apply {
        // A null object leaves every field as it was.
        json ?: return@apply
        // has() keeps absent keys unset. A present value that is neither a boolean nor a
        // "true"/"false" string is read as false by optBoolean.
        fun bool(key: String, set: (Boolean) -> Unit) { if (json.has(key)) set(json.optBoolean(key)) }
        bool("useTitleBar") { useTitleBar = it }
        bool("useDim") { useDim = it }
        bool("useFloatingBackButton") { useFloatingBackButton = it }
        bool("useControllerBar") { useControllerBar = it }
        bool("useProgressBar") { useProgressBar = it }
        bool("useNotShowToday") { useNotShowToday = it }
        bool("useGNB") { useGNB = it }
        // optString gives "" for a missing key, so neither a missing key nor an empty string
        // changes the colour.
        json.optString("strokeColor").takeIf { it.isNotEmpty() }?.let { strokeColor = it }
        // The whole bar config is replaced, not merged. Subkeys missing here default to true even
        // if an earlier config turned them off.
        json.optJSONObject("controllerBarConfiguration")?.let {
            controllerBarConfig = ControllerBarConfig(
                it.optBoolean("useBack", true), it.optBoolean("useForward", true), it.optBoolean("useRefresh", true),
                it.optBoolean("useBrowser", true), it.optBoolean("useShare", true)
            )
        }
        if (json.has("useImmersiveSticky")) {
            // For example, 1 gives USE, 2 gives NOT_USE, and 0 or 5 gives NONE. A non-number reads
            // as 0 and also gives NONE.
            useImmersiveSticky = when (json.optInt("useImmersiveSticky")) {
                1 -> ImmersiveMode.USE
                2 -> ImmersiveMode.NOT_USE
                else -> ImmersiveMode.NONE
            }
        }
        json.optString("extraUserAgent").takeIf { it.isNotEmpty() }?.let { extraUserAgent = it }
        // Replaces userData wholesale, and each value is read as a string, so a number 5 becomes
        // "5".
        json.optJSONObject("userData")?.let { data ->
            userData = HashMap<String, String>().also { map -> data.keys().forEach { map[it] = data.optString(it) } }
        }
    }

    /**
     * Copies every field other set, view and web.
     */
    fun update(other: WebViewConfig): WebViewConfig = apply {
        // View fields first, then web fields; both calls resolve this config's queued reads.
        updateViewConfig(other)
        updateWebConfig(other)
    }

    /** Whether any view field is set. */
    internal val hasViewConfig: Boolean
        get() = listOf(
            useTitleBar, useDim, strokeColor, useFloatingBackButton, useControllerBar, controllerBarConfig,
            useProgressBar, useNotShowToday, useImmersiveSticky, useGNB
        ).any { it != null }

    /**
     * This config's pending reads are resolved even when other is null. other's reads are resolved
     * before copying, so its GMC2 values are included in the copy.
     */
    fun updateViewConfig(other: WebViewConfig?) {
        resolveGMC2()
        other ?: return
        other.resolveGMC2()
        other.useTitleBar?.let { useTitleBar = it }
        other.useDim?.let { useDim = it }
        other.strokeColor?.let { strokeColor = it }
        other.useFloatingBackButton?.let { useFloatingBackButton = it }
        other.useControllerBar?.let { useControllerBar = it }
        other.controllerBarConfig?.let { controllerBarConfig = it }
        other.useProgressBar?.let { useProgressBar = it }
        other.useNotShowToday?.let { useNotShowToday = it }
        other.useImmersiveSticky?.let { useImmersiveSticky = it }
        other.useGNB?.let { useGNB = it }
    }

    fun updateWebConfig(other: WebViewConfig?) {
        resolveGMC2()
        other ?: return
        other.extraUserAgent?.let { extraUserAgent = it }
        // Takes other's map reference as it is; build is where a copy is made.
        other.userData?.let { userData = it }
    }

    fun build(): Value {
        // Pending reads run before the defaults, so a present GMC2 value beats the default. The
        // defaults turn the title bar and progress bar on, the other flags off, and use a white
        // stroke.
        resolveGMC2()
        return Value(
            useTitleBar ?: true,
            useDim ?: false,
            strokeColor ?: DEFAULT_STROKE_COLOR,
            useFloatingBackButton ?: false,
            useControllerBar ?: false,
            controllerBarConfig ?: ControllerBarConfig(),
            useProgressBar ?: true,
            useNotShowToday ?: false,
            useImmersiveSticky ?: ImmersiveMode.NONE,
            extraUserAgent,
            HashMap(userData ?: HashMap())
        )
    }

    override fun toString(): String =
        "WebViewConfig(useTitleBar=$useTitleBar, useDim=$useDim, strokeColor=$strokeColor, " +
            "useFloatingBackButton=$useFloatingBackButton, useControllerBar=$useControllerBar, " +
            "controllerBarConfig=$controllerBarConfig, useProgressBar=$useProgressBar, " +
            "useNotShowToday=$useNotShowToday, useImmersiveSticky=$useImmersiveSticky, useGNB=$useGNB, " +
            "extraUserAgent=$extraUserAgent, userData=$userData)"
}
