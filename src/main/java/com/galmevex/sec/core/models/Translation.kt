package com.galmevex.sec.core.models

import java.io.Serializable

/**
 * One text in one language; language is a language tag such as "en".
 */
data class Translation(val language: String, val value: String) : Serializable
