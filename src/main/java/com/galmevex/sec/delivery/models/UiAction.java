/*
 * Immutable description of a user interface action: a translated description, an action name, and
 * string parameters.
 */
package com.galmevex.sec.delivery.models;

import com.galmevex.sec.core.models.Translations;

import java.util.Map;

import lombok.Value;

@Value
public class UiAction {

    Translations description;
    String name;
    Map<String, String> parameters;

    public UiAction(Translations description, String name, Map<String, String> parameters) {
        this.description = description;
        this.name = name;
        this.parameters = parameters;
    }

}
