package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result

/**
 * The rules of the terms flow: where the list comes from, which terms count as decided, and the
 * migration of the legacy single "agreed" flag.
 */
open class TermsCommand {

    open fun getLocalTermsDataList(termsDataManager: TermsDataManager): List<TermsData> =
        termsDataManager.getTermsDataList()

    open fun hasLocalTermsDataList(termsDataManager: TermsDataManager): Boolean =
        termsDataManager.hasTermsDataList()

    open fun requestTermsDataList(cb: (Result, TermsNetwork.TermsResult) -> Unit) {
        TermsNetwork.requestTermsList(cb)
    }

    /**
     * True when no term of list is undecided.
     */
    open fun isAlreadyAgreed(list: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean =
        getUndecidedTermsDataList(list, agreementMap).isEmpty()

    /**
     * A term is undecided when agreementMap has no entry for it, or when it is required and not
     * agreed. An optional term refused once stays decided.
     */
    open fun getUndecidedTermsDataList(list: List<TermsData>, agreementMap: Map<String, Boolean>): List<TermsData> =
        list.filter { termsData ->
            val agreed = agreementMap[termsData.termsCode]
            agreed == null || (termsData.isRequired && !agreed)
        }

    open fun saveLocalTermsDataList(termsDataManager: TermsDataManager, list: List<TermsData>) {
        termsDataManager.saveTermsDataList(list)
    }

    /**
     * The old view kept one "agreed" flag for all terms; while it is stored, it must be turned
     * into per-term agreements.
     */
    open fun isRequiredMigration(termsDataManager: TermsDataManager): Boolean =
        termsDataManager.hasLegacyAgreed()

    /**
     * The legacy flag is only stored once all terms were agreed, so every term is agreed.
     */
    open fun getAgreementMapForMigration(list: List<TermsData>): Map<String, Boolean> =
        list.associate { it.termsCode to true }

    open fun removeLegacyPreferences(termsDataManager: TermsDataManager) {
        termsDataManager.removeLegacyAgreed()
    }
}
