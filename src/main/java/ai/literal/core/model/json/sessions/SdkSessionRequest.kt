package ai.literal.core.model.json.sessions

data class SdkSessionRequest(
    val app: AppJson,
    val device: DeviceJson,
    val session: SessionJson
)

data class DeviceJson(
    val model: String,
    val platformVersion: String
)

/**
 * startTime is a plain String; no format is enforced here.
 */
data class SessionJson(val startTime: String)
