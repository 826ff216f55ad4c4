/*
 * Describes the app's name, version, OS and package name for JSON.
 */
package ai.literal.core.model.json.sessions

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppJson(
    val name: String,
    val version: String,
    val os: String = "Android",
    val mobile_package_name: String
)
