/*
 * Reply to remote SD and ARA-M requests, built from JSON by Gson.
 */
package com.galmevex.sec.samsung

data class Answer(
    val functionId: String,
    val requestId: String,
    val serviceId: String,
)
