/*
 * Extends Step with handlers for the wizard's next and back buttons.
 */
package com.galmevex.sec.android.ui.delivery.steps

interface BlockingStep : Step {
    fun onNextClicked()
    fun onBackClicked()
}
