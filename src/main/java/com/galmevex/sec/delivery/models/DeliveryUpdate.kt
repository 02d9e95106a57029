package com.galmevex.sec.delivery.models

/**
 * What a delivery session reports. Not sealed: callers match only the kinds they handle.
 */
abstract class DeliveryUpdate {
    object NotStarted : DeliveryUpdate()

    data class NeedsUserAction(val actions: List<UiAction>) : DeliveryUpdate()

    data class NeedsUserInteraction(val requirements: List<DataRequirement>) : DeliveryUpdate()

    /**
     * apdus are the commands going to the device (apdusToDevice) or their responses going back.
     */
    data class OperationInProgress(
        val progress: DeliveryProgress?,
        val sessionId: String?,
        val dataFlow: DataFlow,
        val apdus: List<ByteArray>?
    ) : DeliveryUpdate()

    data class Finished(val status: ServiceStatus) : DeliveryUpdate()

    enum class DataFlow { apdusToDevice, apdusToServer, talkingToServer }
}
