package com.galmevex.sec.samsung

/**
 * Samsung status of a device/SE
 */
enum class SamsungStatus {
    /**
     * Device is not eligible for perso at all
     */
    NotEligible,

    /**
     * Device is eligible but there is no SSD present.
     *
     */
    SSDNotCreated,

    /**
     * Device is eligible but no Platform applet is installed.
     *
     */
    NotPersonalized,

    /**
     * Device is already fully personalized
     */
    Personalized,

    /**
     * Device Samsung State is unknown
     */
    Unknown
}
