/*
 * Creates a backend SDK session when none is stored yet. It builds an app, device and timestamp
 * payload from BuildInfo and posts it through the Retrofit SessionService. On success it stores
 * and persists the returned ids through SessionComponent. Both sync and syncSession take this
 * path, while handleSession does nothing and returns Outcome.Empty. Progress and results are shown
 * as NotificationApi messages.
 */
package unnamed

import ai.literal.core.model.Session
import ai.literal.core.model.json.SdkSessionResponse
import ai.literal.core.model.json.sessions.AppJson
import ai.literal.core.model.json.sessions.DeviceJson
import ai.literal.core.model.json.sessions.SdkSessionRequest
import ai.literal.core.model.json.sessions.SessionJson

import android.content.Context
import android.util.Log

import androidx.annotation.CallSuper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Retrofit

class SdkSessionConnector(
    override val retrofitInstance: Retrofit,
    context: Context,
    syncRequester: SyncRequester
) : SessionConnector<SessionJson> {
    override val tag: String = SdkSessionConnector::class.java.simpleName
    private val sessionService: SessionService = retrofitInstance.create(SessionService::class.java)
    private val sessionManager: SessionComponent = ComponentRegistry.getComponent<SessionComponent>()
    private val buildInfo: BuildInfo = ComponentRegistry.getComponent<BuildInfo>()
    /**
     * Fixed at false regardless of any state, unlike the other connector properties.
     */
    override val isSyncEnabled: Boolean
        get() = false

    override suspend fun sync(request: SyncRequest): Outcome<*> {
        return syncSession()
    }

    suspend fun syncSession(): Outcome<*> {
        val session = sessionManager.getSession()
        // An existing session needs no new sync
        if (session != null) return Outcome.Empty

        ComponentRegistry.getComponent<NotificationApi>().show(message = "SDK Session sync")

        val app = buildInfo.run {
            AppJson(name = label, version = versionName, mobile_package_name = packageName)
        }
        val device = buildInfo.run {
            DeviceJson(
                model = deviceName,
                platformVersion = osVersion
            )
        }
        // The session start time is the current moment, formatted in UTC by TimestampFormat.
        val sessionJson = SessionJson(TimestampFormat.now())

        val request = SdkSessionRequest(app = app, device = device, session = sessionJson)
        Log.d("Literator", "Attempting to establish new session.")

        return CoroutineRunner.run { sessionService.createSession(request) }
            .onSuccess { response: SdkSessionResponse ->
                val newSession = Session(
                    sessionId = checkNotNull(response.sessionId) { "Session id is null" },
                    sessionMapId = checkNotNull(response.sessionMapId) { "Session map id is null" },
                    appId = checkNotNull(response.appId) { "Session app id is null" },
                    deviceId = checkNotNull(response.deviceId) { "Session device id is null" },
                    organizationId = checkNotNull(response.teamId) { "Session team id is null" },
                    initializationTime = response.initializationTime
                )
                sessionManager.setSession(newSession)
                // The session is set in memory first and then saved on the IO dispatcher, so disk
                // work stays off the calling dispatcher.
                withContext(Dispatchers.IO) { sessionManager.save() }
                ComponentRegistry.getComponent<NotificationApi>().show(message = "Create session - success")
            }
            .onFailure { error: SyncException ->
                sessionManager.onError(error)
                // The error goes to the session component's onError first. The notification falls
                // back to a fixed text when the exception has no message.
                ComponentRegistry.getComponent<NotificationApi>().show(message = error.message ?: "Failed to sync sdk session")
            }
    }

    @CallSuper
    override suspend fun handleSession(request: SyncRequest, session: Session): Outcome<*> {
        return Outcome.Empty
    }
}
