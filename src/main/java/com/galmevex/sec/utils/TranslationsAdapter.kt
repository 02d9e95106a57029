/*
 * Converts Translations to and from JSON for Gson. write emits one object with a property per
 * language. read accepts three shapes and returns each as Translations: JSON null, a bare string,
 * or such an object.
 */
package com.galmevex.sec.utils

import com.galmevex.sec.core.models.Translations
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Gson form of Translations: an object {"en": "text", "de": "Text"}. A plain string is read as the
 * DEFAULT_LOCALE text.
 */
class TranslationsAdapter : TypeAdapter<Translations>() {
    override fun write(out: JsonWriter, value: Translations?) {
        if (value == null) {
            // A null Translations is written as JSON null, which read turns back into null through
            // its NULL branch.
            out.nullValue()
            return
        }
        out.beginObject()
        // Keys are written in the map's own iteration order, and an empty map yields {}.
        value.translations.forEach { (language, text) -> out.name(language).value(text) }
        out.endObject()
    }

    override fun read(reader: JsonReader): Translations? = when (reader.peek()) {
        // nextNull consumes the null token so the reader moves past it before null is returned.
        JsonToken.NULL -> reader.nextNull().let { null }
        // A bare string becomes the only entry, keyed by the default locale's language code.
        JsonToken.STRING -> Translations(mapOf(Translations.DEFAULT_LOCALE.language to reader.nextString()))
        else -> {
            // Any token other than NULL or STRING lands here, so a top-level array or number makes
            // beginObject throw. The linked map keeps keys in the order they appear in the JSON,
            // and a repeated key keeps its last value.
            val map = linkedMapOf<String, String>()
            reader.beginObject()
            while (reader.hasNext()) {
                // A nested object or array as a value makes nextString throw.
                map[reader.nextName()] = reader.nextString()
            }
            reader.endObject()
            Translations(map)
        }
    }
}
