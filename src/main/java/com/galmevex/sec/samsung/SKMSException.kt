/*
 * Exception holding only a message, with no cause.
 */
package com.galmevex.sec.samsung

class SKMSException(
    errorMsg: String,
) : Exception(errorMsg)
