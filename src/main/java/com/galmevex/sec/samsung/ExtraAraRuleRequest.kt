/*
 * Body of the ARA-M rule calls, with Gson fields named app and aid.
 */
package com.galmevex.sec.samsung

data class ExtraAraRuleRequest(
    val app: String,
    val aid: String,
)
