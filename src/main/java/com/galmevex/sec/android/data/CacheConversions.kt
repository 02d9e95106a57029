/*
 * Null-safe extension helpers that wrap a present map into Translations or a present string into a
 * URI, passing null straight through.
 */
package com.galmevex.sec.android.data

import com.galmevex.sec.core.models.Translations
import java.net.URI

fun Map<String, String>?.toTranslations(): Translations? {
    return this?.let { Translations(it) }
}

fun String?.toURI(): URI? {
    return this?.let { URI(it) }
}
