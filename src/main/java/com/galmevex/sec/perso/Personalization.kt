package com.galmevex.sec.perso

import io.reactivex.rxjava3.core.Observable

/**
 * Brings a device's secure element into a state where services can be delivered to it.
 */
interface Personalization<P : PersonalizationParameters> {
    val config: PersonalizationConfig

    fun personalize(parameters: P, listener: PersonalizationListener?): Observable<PersoStatus>
}

/**
 * Marker for a personalization's fixed configuration.
 */
interface PersonalizationConfig

/**
 * Marker for what one personalization run needs.
 */
interface PersonalizationParameters

/**
 * Marker for the steps a personalization reports (implemented by its enum of steps).
 */
interface PersoStep

/**
 * Marker for the kinds of failure a personalization reports in PersoStatus.Failed.
 */
interface ErrorType

/**
 * Progress of a personalization: the step it is in and a message for the log.
 */
data class PersonalizationUpdate(val step: PersoStep, val message: String)

interface PersonalizationListener {
    fun onPersonalizationUpdate(update: PersonalizationUpdate)
}
