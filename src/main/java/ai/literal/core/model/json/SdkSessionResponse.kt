package ai.literal.core.model.json

/**
 * Every field may be null, so each must be checked before use.
 */
data class SdkSessionResponse(
    val sessionId: String?,
    val sessionMapId: String?,
    val appId: String?,
    val deviceId: String?,
    val teamId: String?,
    val initializationTime: String?
)
