package com.galmevex.sec.core.models

import com.galmevex.sec.utils.TranslationsAdapter
import com.google.gson.annotations.JsonAdapter
import java.io.Serializable
import java.util.Locale

/**
 * A text in several languages, keyed by language tag. In JSON it is an object such as
 * {"en": "text", "de": "Text"} (TranslationsAdapter). toString() gives the text for the current
 * locale's language, else the DEFAULT_LOCALE text, else any text, else "".
 */
@JsonAdapter(TranslationsAdapter::class)
data class Translations(val translations: Map<String, String>) : Serializable {

    constructor(list: List<Translation>) : this(list.associate { it.language to it.value })

    private fun forLanguage(language: String): String? =
        translations.entries.firstOrNull { Locale.forLanguageTag(it.key).language == language }?.value

    override fun toString(): String =
        forLanguage(Locale.getDefault().language)
            ?: forLanguage(DEFAULT_LOCALE.language)
            ?: translations.values.firstOrNull()
            ?: ""

    companion object {
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
    }
}
