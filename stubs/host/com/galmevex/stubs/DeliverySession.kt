// Stand-in for the backend's delivery-session engine: runs a service's script from the catalogue step by step,
// sending APDU, data, action and wait commands and checking the answers the app posts back.
package com.galmevex.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** What a call on a session answers: a Command (code 200) or an HTTP error with a message. */
class SessionAnswer(val code: Int, val body: JsonObject, val ended: Boolean)

class DeliverySession(
    val id: String,
    val cin: String?,
    val appId: String,
    private val instanceAid: String,
    private val service: JsonObject,
    /** Called once when the script ran to its end: the ops ("install"/"delete") done on the device. */
    private val onSuccess: (DeliverySession, List<String>) -> Unit
) {
    private val steps: List<JsonObject> = service.getAsJsonArray("script").map { it.asJsonObject }
    private var index = 0
    private var awaiting = false
    private var sentApdus: List<ByteArray> = emptyList()
    private val ops = mutableListOf<String>()

    /** The first command, or the error of a failing first step. */
    @Synchronized
    fun start(): SessionAnswer = issue()

    /** Checks the answer to the command last sent, then sends the next one. */
    @Synchronized
    fun next(body: JsonObject): SessionAnswer {
        if (awaiting) {
            val step = steps[index]
            val problem = when (step.str("step")) {
                "apdus" -> checkApdus(body.get("apduResponses"))
                "data" -> checkData(step, body.get("userResponses"))
                "action" -> if (body.get("actionPerformed")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) null
                            else "The requested action was not performed."
                else -> null
            }
            if (problem != null) return finished(false, problem, "FAILED")
            if (step.str("step") == "apdus") ops.add(step.str("op") ?: "install")
            awaiting = false
            index++
        }
        return issue()
    }

    private fun issue(): SessionAnswer {
        if (index >= steps.size) {
            onSuccess(this, ops)
            val message = service.str("successMessage") ?: "The service was delivered."
            return finished(true, message, "OK")
        }
        val step = steps[index]
        val cmd = JsonObject()
        cmd.addProperty("sessionId", id)
        when (step.str("step")) {
            "apdus" -> {
                val op = step.str("op") ?: "install"
                sentApdus = listOf(
                    SecureElement.selectApdu(SecureElement.ISD_AID),
                    if (op == "delete") SecureElement.deleteApdu(instanceAid) else SecureElement.installApdu(instanceAid)
                )
                cmd.addProperty("type", "apdus")
                cmd.add("apdus", JsonArray().apply { sentApdus.forEach { add(SecureElement.toHex(it)) } })
            }
            "data" -> {
                cmd.addProperty("type", "data")
                cmd.add("requirements", step.getAsJsonArray("requirements"))
            }
            "action" -> {
                cmd.addProperty("type", "action")
                val action = JsonObject()
                action.addProperty("name", step.str("name"))
                action.addProperty("description", step.str("description") ?: "")
                action.add("parameters", step.getAsJsonObject("parameters") ?: JsonObject())
                cmd.add("actions", JsonArray().apply { add(action) })
            }
            "wait" -> cmd.addProperty("type", "wait")
            "fail" -> {
                val err = JsonObject()
                err.addProperty("message", step.str("message") ?: "The service failed.")
                return SessionAnswer(step.get("code")?.asInt ?: 500, err, true)
            }
            else -> return finished(false, "Unknown script step ${step.str("step")}", "FAILED")
        }
        cmd.add("progress", progress(index + 1, step.str("message") ?: "Step ${index + 1} of ${steps.size}"))
        awaiting = true
        return SessionAnswer(200, cmd, false)
    }

    private fun checkApdus(answers: JsonElement?): String? {
        if (answers == null || !answers.isJsonArray) return "The device's answers to the commands are missing."
        val list = answers.asJsonArray.map { it.asString.uppercase() }
        if (list.size != sentApdus.size) return "The device answered ${list.size} of ${sentApdus.size} commands."
        list.forEachIndexed { i, answer ->
            if (!answer.endsWith("9000")) {
                val name = if (i == 0) "SELECT" else (steps[index].str("op") ?: "install").uppercase()
                return "The device refused $name with status ${answer.takeLast(4)}."
            }
        }
        return null
    }

    private fun checkData(step: JsonObject, answers: JsonElement?): String? {
        val map = answers?.takeIf { it.isJsonObject }?.asJsonObject ?: return "The answers to the questions are missing."
        for (r in step.getAsJsonArray("requirements").map { it.asJsonObject }) {
            val value = map.get(r.str("id"))?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
            if (r.get("mandatory")?.asBoolean == true && value.isNullOrBlank()) {
                return "No answer for \"${r.getAsJsonObject("label")?.str("en") ?: r.str("id")}\"."
            }
        }
        return null
    }

    private fun finished(success: Boolean, message: String, scriptStatus: String): SessionAnswer {
        val status = JsonObject()
        status.addProperty("success", success)
        status.addProperty("message", message)
        status.add("instanceElements", if (success) service.getAsJsonArray("instanceElements") ?: JsonArray() else JsonArray())
        status.addProperty("scriptStatus", scriptStatus)
        status.add("clientMetadata", JsonObject())
        val cmd = JsonObject()
        cmd.addProperty("sessionId", id)
        cmd.addProperty("type", "finished")
        cmd.add("progress", progress(steps.size.coerceAtLeast(1), if (success) "Done" else "Failed"))
        cmd.add("status", status)
        return SessionAnswer(200, cmd, true)
    }

    private fun progress(current: Int, message: String): JsonObject = JsonObject().apply {
        addProperty("currentStep", current)
        addProperty("totalSteps", steps.size.coerceAtLeast(1))
        addProperty("message", message)
        addProperty("estimatedDuration", 0)
        add("image", JsonNull.INSTANCE)
    }
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it is JsonPrimitive }?.asString
