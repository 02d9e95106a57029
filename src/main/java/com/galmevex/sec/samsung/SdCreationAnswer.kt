/*
 * Groups a CPLC string, a request id and the resulting SamsungStatus.
 */
package com.galmevex.sec.samsung

data class SdCreationAnswer(
    val cplc: String,
    val requestId: String,
    val samsungStatus: SamsungStatus,
)
