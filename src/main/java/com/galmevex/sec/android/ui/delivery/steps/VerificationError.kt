package com.galmevex.sec.android.ui.delivery.steps

/**
 * Why a step's input can't be accepted; the step shows errorMessage.
 */
class VerificationError(val errorMessage: String)
