/*
 * Immutable value holding one snapshot of a delivery's progress: the step reached out of a total,
 * a translated message, an estimated duration and an image string.
 */
package com.galmevex.sec.delivery.models;

import com.galmevex.sec.core.models.Translations;

import lombok.Value;

@Value
public class DeliveryProgress {

    int currentStep;
    int totalSteps;
    Translations message;
    int estimatedDuration;
    String image;

    public DeliveryProgress(int currentStep, int totalSteps, Translations message, int estimatedDuration, String image) {
        this.currentStep = currentStep;
        this.totalSteps = totalSteps;
        this.message = message;
        this.estimatedDuration = estimatedDuration;
        this.image = image;
    }

}
