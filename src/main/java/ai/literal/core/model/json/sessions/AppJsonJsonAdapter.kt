/*
 * Reads and writes AppJson as a JSON object with four string keys through Moshi. fromJson matches
 * keys by their index in options, rejects JSON nulls and missing required keys, and records in a
 * bit mask whether "os" appeared. If "os" appeared, the public constructor is used. If it did not,
 * a reflective constructor that takes the mask is used, so the default "Android" is filled in, and
 * that constructor lookup is cached in constructorRef.
 */
package ai.literal.core.model.json.sessions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppJsonJsonAdapter(moshi: Moshi) : JsonAdapter<AppJson>() {
    /**
     * The order here sets the indices 0 to 3 that selectName returns in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("name", "version", "os", "mobile_package_name")
    /**
     * A single String adapter serves all four fields.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * Two threads may look up the constructor at the same time on first use; each stores an
     * equivalent constructor, so either result works.
     */
    @Volatile
    private var constructorRef: Constructor<AppJson>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(AppJson)"
    }

    override fun fromJson(reader: JsonReader): AppJson {
        var name: String? = null
        var version: String? = null
        var os: String? = null
        var mobile_package_name: String? = null
        // Bit 2 is cleared once "os" has been read
        var mask = -1
        reader.beginObject()
        // If a key is repeated, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 for keys not in options, and these are skipped with
                    // their values.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for any field throws at once through Util.unexpectedNull rather than
                // being kept as null.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version", reader)
                2 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "os", reader)
                    // 0xfffffffb is -5, so this clears only bit 2 (value 4), and mask goes from -1
                    // to -5.
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> mobile_package_name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mobile_package_name", "mobile_package_name", reader)
            }
        }
        reader.endObject()
        // The mask equals -5 only when "os" was read, which also means os is non-null, so the cast
        // holds.
        if (mask == 0xfffffffb.toInt()) {
            return AppJson(
                name ?: throw Util.missingProperty("name", "name", reader),
                version ?: throw Util.missingProperty("version", "version", reader),
                os as String,
                mobile_package_name
                    ?: throw Util.missingProperty("mobile_package_name", "mobile_package_name", reader)
            )
        }
        // "os" was absent, so the synthetic constructor applies its default value
        val constructor: Constructor<AppJson> = constructorRef
            ?: AppJson::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Here bit 2 is still set (mask -1), which tells the constructor to replace the null os
        // with "Android". The trailing null fills the marker parameter.
        return constructor.newInstance(
            name ?: throw Util.missingProperty("name", "name", reader),
            version ?: throw Util.missingProperty("version", "version", reader),
            os,
            mobile_package_name
                ?: throw Util.missingProperty("mobile_package_name", "mobile_package_name", reader),
            mask,
            null
        )
    }

    /**
     * A null value throws instead of writing JSON null. All four keys are always written in a
     * fixed order, including "os" when it holds the default.
     */
    override fun toJson(writer: JsonWriter, value: AppJson?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.name("os")
        stringAdapter.toJson(writer, value.os)
        writer.name("mobile_package_name")
        stringAdapter.toJson(writer, value.mobile_package_name)
        writer.endObject()
    }
}
