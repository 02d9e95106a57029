/*
 * Named command codes, declared in an order that differs from their numeric order.
 */
package com.galmevex.sec.samsung

enum class SKMSCommands(
    val value: Int,
) {
    JobExecution(101),
    GetCPLC(103),
    EligibilityCheck(105),
    CardNVMMemory(104),
    CardVMMemory(106),
}
