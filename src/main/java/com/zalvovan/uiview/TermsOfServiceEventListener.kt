/*
 * A single callback that receives a TermsOfServiceState for each event.
 */
package com.zalvovan.uiview

interface TermsOfServiceEventListener {
    fun onEvent(state: TermsOfServiceState)
}
