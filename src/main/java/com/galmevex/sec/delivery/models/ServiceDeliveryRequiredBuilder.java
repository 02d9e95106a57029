/*
 * Collects the values that start a delivery session in package-visible fields, which
 * ServiceDeliveryRequired's constructor reads from the builder itself. The constructor sets appId,
 * serviceId and cin, and each setter stores one value and returns the builder for chaining.
 */
package com.galmevex.sec.delivery.models;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the request that starts a delivery session. ServiceDeliveryRequired reads these fields.
 */
public class ServiceDeliveryRequiredBuilder {

    String appId;
    String serviceId;
    byte[] cin;
    String email;
    Map<String, String> fields;
    String msisdn;
    /**
     * Boxed, so it stays null unless its setter is called; ignoreFirstError works the same way.
     */
    Boolean noDeviceConnection;
    /**
     * Taken from the default locale when the builder is created, as a tag such as "en-US"; no
     * setter changes it.
     */
    String userLanguage = Locale.getDefault().toLanguageTag();
    PublicKey publicKey;
    Boolean ignoreFirstError;

    /**
     * cin may be null when no device is known yet.
     */
    public ServiceDeliveryRequiredBuilder(String appId, String serviceId, byte[] cin) {
        this.appId = appId;
        this.serviceId = serviceId;
        this.cin = cin;
    }

    public ServiceDeliveryRequiredBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public ServiceDeliveryRequiredBuilder setMsisdn(String msisdn) {
        this.msisdn = msisdn;
        return this;
    }

    public ServiceDeliveryRequiredBuilder setFields(Map<String, String> fields) {
        this.fields = fields;
        return this;
    }

    /**
     * key is the service's public key as base64 X.509 (EC, else RSA); null leaves none.
     */
    public ServiceDeliveryRequiredBuilder setServicePublicKey(String key) {
        if (key == null) {
            this.publicKey = null;
            return this;
        }
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
        try {
            // The same X.509 bytes are tried as EC first and, only if that factory rejects them,
            // as RSA.
            this.publicKey = KeyFactory.getInstance("EC").generatePublic(spec);
        } catch (Exception ec) {
            try {
                this.publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
            } catch (Exception rsa) {
                // Reached only when both parses fail. The RSA failure becomes the cause, and
                // publicKey keeps its earlier value.
                throw new IllegalArgumentException("Not an EC or RSA public key", rsa);
            }
        }
        return this;
    }

    public ServiceDeliveryRequiredBuilder setNoDeviceConnection(boolean noDeviceConnection) {
        this.noDeviceConnection = noDeviceConnection;
        return this;
    }

    public ServiceDeliveryRequiredBuilder setIgnoreFirstError(boolean ignoreFirstError) {
        this.ignoreFirstError = ignoreFirstError;
        return this;
    }

    public ServiceDeliveryRequired build() {
        return new ServiceDeliveryRequired(this);
    }
}
