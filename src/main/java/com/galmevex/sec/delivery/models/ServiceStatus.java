/*
 * Immutable, Serializable outcome of a service delivery: a success flag, the instance elements
 * produced, a translated message and script status, and client metadata.
 */
package com.galmevex.sec.delivery.models;

import com.galmevex.sec.core.models.InstanceElement;
import com.galmevex.sec.core.models.Translations;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Value;

@Value
public class ServiceStatus implements Serializable {

    Boolean success;
    List<InstanceElement> instanceElements;
    Translations message;
    Translations scriptStatus;
    Map<String, String> clientMetadata;

    /**
     * The list and map are stored as passed, not copied; Java serialization of this value only
     * succeeds if their contents and the Translations values are serializable too.
     */
    public ServiceStatus(Boolean success, List<InstanceElement> instanceElements, Translations message, Translations scriptStatus, Map<String, String> clientMetadata) {
        this.success = success;
        this.instanceElements = instanceElements;
        this.message = message;
        this.scriptStatus = scriptStatus;
        this.clientMetadata = clientMetadata;
    }

}
