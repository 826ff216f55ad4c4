package ai.literal.core.model

/**
 * Only initializationTime may be null here; every response field may be null.
 */
data class Session(
    val sessionId: String,
    val sessionMapId: String,
    val appId: String,
    val deviceId: String,
    val organizationId: String,
    val initializationTime: String?
)
