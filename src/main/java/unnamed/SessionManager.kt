/*
 * Holds the current session in memory and tells listeners when one is set or an error occurs.
 * setSession stores the session before notifying, so listeners can read getSession. save writes
 * the session as JSON to private preferences, and setSession does not call it. Factory builds a
 * new manager on every call.
 */
package unnamed

import ai.literal.core.client.base.LiteratorSessionCallback
import ai.literal.core.model.Session
import android.content.Context
import com.squareup.moshi.Moshi
import java.util.concurrent.CopyOnWriteArrayList

interface SessionComponent {
    val isReady: Boolean

    fun getSession(): Session?

    fun setSession(session: Session)

    fun save()

    fun onError(error: SyncException)

    fun addListener(callback: LiteratorSessionCallback)

    fun removeListener(callback: LiteratorSessionCallback)
}

class SessionManager private constructor(private val context: Context, private val moshi: Moshi) : SessionComponent {
    @Volatile
    private var session: Session? = null
    /**
     * Copy-on-write lets setSession iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<LiteratorSessionCallback>()

    override val isReady: Boolean
        get() = session != null

    override fun getSession(): Session? = session

    override fun setSession(session: Session) {
        this.session = session
        listeners.forEach { it.onSessionReady(session) }
    }

    override fun save() {
        context.getSharedPreferences("literator", Context.MODE_PRIVATE).edit()
            .putString("session", moshi.adapter(Session::class.java).toJson(session))
            .apply()
    }

    override fun onError(error: SyncException) {
        listeners.forEach { it.onSessionError(error) }
    }

    override fun addListener(callback: LiteratorSessionCallback) {
        // Adding before the replay means a session set in between may be delivered twice, but it
        // is never missed.
        listeners += callback
        // A session made before the callback was set is told at once
        session?.let(callback::onSessionReady)
    }

    override fun removeListener(callback: LiteratorSessionCallback) {
        listeners -= callback
    }

    object Factory {
        fun getInstance(context: Context, moshi: Moshi): SessionComponent = SessionManager(context, moshi)
    }

    companion object {
        @JvmField
        val factory = Factory
    }
}
