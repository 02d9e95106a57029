/*
 * Immutable request for a service delivery, carrying the app and service identifiers, the CIN as
 * raw bytes, contact details, extra fields and option flags, with the cin field kept under that
 * JSON name by Gson. Values are set on a builder that the static builder method starts from the
 * three required values, and the protected constructor copies them all from that builder; of is
 * the shortcut when no optional value is needed.
 */
package com.galmevex.sec.delivery.models;

import com.galmevex.sec.utils.Hex;
import com.google.gson.annotations.SerializedName;

import java.security.PublicKey;
import java.util.Collections;
import java.util.Map;

import lombok.Value;

@Value
public class ServiceDeliveryRequired {

    String appId;
    String serviceId;
    @SerializedName("cin") byte[] cin;
    String email;
    Map<String, String> fields;
    String msisdn;
    Boolean noDeviceConnection;
    String userLanguage;
    Boolean ignoreFirstError;
    // Not serialized and not part of equals/hashCode
    transient PublicKey publicKey;

    protected ServiceDeliveryRequired(ServiceDeliveryRequiredBuilder builder) {
        this.appId = builder.appId;
        this.serviceId = builder.serviceId;
        this.cin = builder.cin;
        this.email = builder.email;
        // Wraps the builder's map in a read-only view instead of copying it, so later changes made
        // through the original map still show here; a null map stays null.
        this.fields = builder.fields != null ? Collections.unmodifiableMap(builder.fields) : null;
        this.msisdn = builder.msisdn;
        this.noDeviceConnection = builder.noDeviceConnection;
        this.userLanguage = builder.userLanguage;
        this.publicKey = builder.publicKey;
        this.ignoreFirstError = builder.ignoreFirstError;
    }

    // The CIN is given as a hex string
    public static ServiceDeliveryRequiredBuilder builder(String appId, String serviceId, String cin) {
        // The hex text is decoded here, so the builder and the built value only ever hold the raw
        // bytes.
        return new ServiceDeliveryRequiredBuilder(appId, serviceId, Hex.decodeHex(cin));
    }

    /**
     * Same as builder(appId, serviceId, cin).build() with every optional value left unset.
     */
    public static ServiceDeliveryRequired of(String appId, String serviceId, String cin) {
        return builder(appId, serviceId, cin).build();
    }
}
