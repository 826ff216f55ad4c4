/*
 * Starts the SDK from a host Application under Robolectric and checks that a session reaches the
 * callback. onCreate calls start before setSessionCallback, and both callback methods put what
 * they receive into the heard queue. The test polls that queue for up to ten seconds and fails
 * unless the first item is a Session.
 */
package ai.literal.example

import ai.literal.core.client.Literator
import ai.literal.core.client.base.LiteratorConfig
import ai.literal.core.client.base.LiteratorSessionCallback
import ai.literal.core.model.Session
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ExampleApplication : Application() {
    /**
     * Unbounded, so put never blocks the thread that calls the callback.
     */
    val heard = LinkedBlockingQueue<Any>()

    override fun onCreate() {
        super.onCreate()
        Literator.start(this, "example-access-token", LiteratorConfig.defaultConfig())
        Literator.setSessionCallback(object : LiteratorSessionCallback {
            override fun onSessionReady(session: Session) = heard.put(session)

            override fun onSessionError(error: Throwable) = heard.put(error)
        })
    }
}

/** The README's start: a host app, under Robolectric, prints the session it gets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class StartExample {
    @Test
    fun start() {
        // poll gives null after the timeout, so no reply and an error both fail the check below.
        val heard = (RuntimeEnvironment.getApplication() as ExampleApplication).heard.poll(10, TimeUnit.SECONDS)
        println("Literator: $heard")
        check(heard is Session) { "No session" }
    }
}
