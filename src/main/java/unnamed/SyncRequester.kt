/*
 * Runs each sync pass on a background scope, one pass at a time under a mutex. A pass first calls
 * sync on every registered connector. If a session exists, it then calls handleSession on each
 * enabled connector in list order, logging failures and moving on. Outcome and CoroutineRunner
 * turn exceptions into Failure values but let cancellation through.
 */
package unnamed

import ai.literal.core.model.Session
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Retrofit

/** Runs the session connector, then, once there is a session, every connector that syncs for it. */
class SyncRequester(context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, error ->
        Log.e("Literator", "Sync failed", error)
    })
    private val mutex = Mutex()

    /**
     * Lazy, so the list holds only the connectors registered when the first pass runs. The
     * screenshot step comes before the insight step, so rows it has just updated go out in the
     * same pass.
     */
    private val connectors by lazy {
        listOf(
            SdkSessionConnector::class.java,
            ScreenUploadConnector::class.java,
            SessionInsightConnector::class.java,
            VideoUploadConnector::class.java
        ).mapNotNull { ComponentRegistry.components()[it] as SessionConnector<*>? }
    }
    private val sessionComponent by lazy { ComponentRegistry.getComponent<SessionComponent>() }

    fun sync() {
        scope.launch {
            mutex.withLock {
                val request = SyncRequest()
                connectors.forEach { it.sync(request) }
                // withLock is inline, so returning from launch here still releases the lock.
                // Without a session the pass ends until the next sync call.
                val session = sessionComponent.getSession() ?: return@launch
                connectors.filter { it.isSyncEnabled }.forEach { connector ->
                    connector.handleSession(request, session).onFailure {
                        Log.w("Literator", "${connector.tag}: ${it.message}")
                    }
                }
            }
        }
    }
}

class SyncRequest

class SyncException(message: String?, cause: Throwable? = null) : Exception(message, cause)

interface SessionConnector<T> {
    val retrofitInstance: Retrofit
    val tag: String
    val isSyncEnabled: Boolean
        get() = true

    suspend fun sync(request: SyncRequest): Outcome<*> = Outcome.Empty

    suspend fun handleSession(request: SyncRequest, session: Session): Outcome<*>
}

sealed class Outcome<out T> {
    class Success<T>(val value: T) : Outcome<T>()

    class Failure(val error: SyncException) : Outcome<Nothing>()

    object Empty : Outcome<Nothing>()

    inline fun onSuccess(block: (T) -> Unit): Outcome<T> {
        if (this is Success) block(value)
        return this
    }

    inline fun onFailure(block: (SyncException) -> Unit): Outcome<T> {
        if (this is Failure) block(error)
        return this
    }
}

object CoroutineRunner {
    suspend fun <T> run(block: suspend () -> T): Outcome<T> = try {
        Outcome.Success(block())
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope still stops the coroutine instead of becoming a
        // Failure.
        throw e
    } catch (e: Exception) {
        Outcome.Failure(SyncException(e.message, e))
    }
}
