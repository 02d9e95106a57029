package com.galmevex.sec.android.ui.delivery.steps

/**
 * This is the shared contract for delivery steps.
 */
interface Step {
    /**
     * Receives the error for this step; the steps shown ignore it.
     */
    fun onError(error: VerificationError)

    fun onSelected()

    /**
     * Verifies the state of the step.
     *
     * @return null if step data is valid or error explaining the issue.
     */
    fun verifyStep(): VerificationError?
}
