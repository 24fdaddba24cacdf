package com.zalvovan.uiview.tos.terms

import org.json.JSONObject

/**
 * One term of the terms list. termsCode keys the agreement maps. The blank TermsData() backs the
 * adapter's select-all row; a footer carries only the privacy policy url.
 */
data class TermsData(
    val termsCode: String = "",
    val title: String = "",
    val isRequired: Boolean = false,
    val url: String = "",
    val isExistContent: Boolean = false,
    val isFooter: Boolean = false,
    var checked: Boolean = false
) {
    val titleAndRequired: String
        get() = if (isRequired) "$title (Required)" else "$title (Optional)"

    fun isValid(): Boolean = termsCode.isNotEmpty() && title.isNotEmpty()

    fun toJson(): JSONObject = JSONObject()
        .put("termsCode", termsCode)
        .put("title", title)
        .put("required", isRequired)
        .put("url", url)
        .put("hasContent", isExistContent)

    companion object {
        /**
         * The server's and the stored form: {"termsCode","title","required","url","hasContent"}.
         */
        fun fromJson(json: JSONObject): TermsData = TermsData(
            termsCode = json.optString("termsCode"),
            title = json.optString("title"),
            isRequired = json.optBoolean("required"),
            url = json.optString("url"),
            isExistContent = json.optBoolean("hasContent")
        )
    }
}
