package ai.literal.core.client

import ai.literal.core.client.base.LiteratorConfig
import ai.literal.core.client.base.LiteratorSessionCallback
import ai.literal.core.model.Session
import ai.literal.stubs.LiteralApiStub
import ai.literal.stubs.ScreenCaptureStandIn
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.ComponentRegistry
import unnamed.ScreenCaptureActivity
import unnamed.ScreenRecordService
import unnamed.SyncException
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The ScreenCaptureStandIn shadows replace the capture classes, and Recorder logs its states into
 * recorderStates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenCaptureStandIn.ProjectionManager::class, ScreenCaptureStandIn.Projection::class, ScreenCaptureStandIn.Recorder::class])
class LiteratorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val heard = LinkedBlockingQueue<Any>()
    private val callback = object : LiteratorSessionCallback {
        override fun onSessionReady(session: Session) = heard.put(session)

        override fun onSessionError(error: Throwable) = heard.put(error)
    }

    @Before
    fun reset() {
        // Literator is a singleton, so its engine is cleared by reflection to make each test start
        // fresh.
        Literator::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(Literator, null)
        ComponentRegistry.components.clear()
        LiteralApiStub.received.clear()
        ScreenCaptureStandIn.recorderStates.clear()
        // Tests may point the URL elsewhere, so each one resets it to the shared server.
        useApi(server.address.port)
    }

    private fun useApi(port: Int) = System.setProperty("literal.api.url", "http://127.0.0.1:$port/")

    private fun start(config: LiteratorConfig = LiteratorConfig.defaultConfig()): Any {
        Literator.start(app, "test-token", config)
        Literator.setSessionCallback(callback)
        // The callback is set after start, so the outcome must still reach it. The wait is up to
        // 10 s, and a timeout fails the test.
        return checkNotNull(heard.poll(10, TimeUnit.SECONDS))
    }

    /** Waits for the lines the server took for [session] that start with [kind] and contain [text]. */
    private fun received(kind: String, session: Session, text: String = "", count: Int = 1): List<String> {
        // Polls every 50 ms for up to 10 s. On timeout it returns what it has, so the assertion
        // shows it.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // The trailing space stops one id from matching the start of a longer one.
            val lines = LiteralApiStub.received.filter { it.startsWith("$kind ${session.sessionId} ") && text in it }
            if (lines.size >= count || System.currentTimeMillis() > deadline) return lines
            Thread.sleep(50)
        }
    }

    @Test
    fun startOpensSessionOnTheApiAndTellsTheCallback() {
        // A blank token is rejected at once.
        assertThrows(IllegalStateException::class.java) { Literator.start(app, " ", LiteratorConfig.defaultConfig()) }
        val session = start() as Session
        assertTrue(Literator.isSessionReady())
        val request = JSONObject(received("session", session).single().substringAfter("${session.sessionId} "))
        assertEquals(app.packageName, request.getJSONObject("app").getString("mobile_package_name"))

        // A second start with another token must not open another session. The sleep gives it time
        // to try.
        Literator.start(app, "other-token", LiteratorConfig.defaultConfig())
        Thread.sleep(300)
        assertEquals(1, LiteralApiStub.received.count { it.startsWith("session ") })
    }

    @Test
    fun failingServerReachesTheCallbackAndEventsWaitForTheSession() {
        // The socket is closed at once, so nothing listens on this port and calls fail.
        val port = ServerSocket(0).use { it.localPort }
        useApi(port)
        assertTrue(start() is SyncException)
        assertFalse(Literator.isSessionReady())
        Literator.sendAnalytics("early", mapOf("n" to 1))
        // Sending analytics with no session also reports an error to the callback.
        assertTrue(heard.poll(10, TimeUnit.SECONDS) is SyncException)

        // Once the server listens on that port, the session opens, and the queued early event is
        // delivered with the late one.
        val server = LiteralApiStub.start(port)
        try {
            Literator.removeSessionCallback(callback)
            val other = LinkedBlockingQueue<Session>()
            Literator.setSessionCallback(object : LiteratorSessionCallback {
                override fun onSessionReady(session: Session) = other.put(session)

                override fun onSessionError(error: Throwable) = Unit
            })
            Literator.sendAnalytics("late", mapOf("n" to 2))
            val session = checkNotNull(other.poll(10, TimeUnit.SECONDS))
            assertTrue(received("insights", session, "\"early\"").isNotEmpty())
            assertTrue(received("insights", session, "\"late\"").isNotEmpty())
            // The removed callback must hear nothing more.
            assertNull(heard.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun analyticsOfEachKindReachTheSession() {
        val session = start() as Session
        // Bundle, Map and JSONObject must all give the same name/properties shape.
        Literator.sendAnalytics("bundle", Bundle().apply { putString("screen", "home"); putInt("taps", 3) })
        Literator.sendAnalytics("map", mapOf("plan" to "pro", "tags" to listOf("a", "b")))
        Literator.sendAnalytics("json", JSONObject().put("nested", JSONObject().put("ok", true)))

        val sent = received("insights", session, count = 3).joinToString()
        assertTrue(sent, "{\"name\":\"bundle\",\"properties\":{\"screen\":\"home\",\"taps\":3}}" in sent)
        assertTrue(sent, "{\"name\":\"map\",\"properties\":{\"plan\":\"pro\",\"tags\":[\"a\",\"b\"]}}" in sent)
        assertTrue(sent, "{\"name\":\"json\",\"properties\":{\"nested\":{\"ok\":true}}}" in sent)
    }

    @Test
    fun appCallsThroughTheGivenBuilderBecomeNetworkInsights() {
        val builder = OkHttpClient.Builder()
        val session = start(LiteratorConfig.builder().addNetworkLoggingToOkHttpBuilder(builder).build()) as Session
        val url = "http://127.0.0.1:${server.address.port}/app/ping"
        val code = builder.build().newCall(Request.Builder().url(url).header("X-App", "1").build()).execute().use { it.code }

        // The stub answers 401 to requests without its token header. The "access token required"
        // check below shows the response body was logged.
        assertEquals(401, code)
        val sent = received("insights", session, "\"network\"").joinToString()
        assertTrue(sent, "\"method\":\"GET\",\"url\":\"$url\",\"status\":401" in sent)
        // Compared in lowercase because header-name case may change.
        assertTrue(sent, "\"x-app\":[\"1\"]" in sent.lowercase())
        assertTrue(sent, "access token required" in sent)
        // check() throws on a second write, so the interceptor must not write this body itself.
        val once = object : RequestBody() {
            var written = false
            override fun contentType() = null
            override fun isOneShot() = true
            override fun writeTo(sink: BufferedSink) {
                check(!written)
                written = true
                sink.writeUtf8("once")
            }
        }
        assertEquals(401, builder.build().newCall(Request.Builder().url(url).post(once).build()).execute().use { it.code })
    }

    @Test
    fun touchesTakeScreenshotsOnlyWithTheFlag() {
        // Both flag values run in one test, with reset() between them.
        for (enabled in listOf(false, true)) {
            reset()
            val session = start(LiteratorConfig.builder().insightsViaTouchEvent(enabled).build()) as Session
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val now = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))

            Literator.sendAnalytics("touched", emptyMap<String, Any>())

            val sent = received("insights", session, "\"touched\"").joinToString()
            val screens = LiteralApiStub.received.filter { it.startsWith("screens ${session.sessionId} ") }
            assertEquals(if (enabled) 1 else 0, screens.size)
            // The third field of a screens line is the upload id, which the insight must carry.
            assertTrue(screens.all { "image/png" in it && it.split(" ")[2] in sent })
        }
    }

    private fun consent(result: Int): Intent? {
        Literator.startRecordingRequest()
        val activity = Robolectric.buildActivity(ScreenCaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Returns the started service intent, or null when consent was refused.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, Intent())
        assertTrue(activity.isFinishing)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun recordingGoesFromConsentToUpload() {
        val session = start() as Session
        val service = Robolectric.buildService(ScreenRecordService::class.java, consent(Activity.RESULT_OK)).create()
        service.startCommand(0, 1)
        for (call in listOf(Literator::pauseRecording, Literator::resumeRecording, Literator::stopRecording)) {
            call()
            // Robolectric does not deliver the intent, so the test passes each new one to the
            // service.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        }

        assertEquals(listOf("recording", "paused", "resumed", "stopped"), ScreenCaptureStandIn.recorderStates)
        assertTrue(received("videos", session, "video/mp4").isNotEmpty())
    }

    @Test
    fun refusedConsentRecordsNothing() {
        start()
        assertNull(consent(Activity.RESULT_CANCELED))
    }

    companion object {
        /**
         * One server on a free port serves every test.
         */
        private val server = LiteralApiStub.start(0)
    }
}
