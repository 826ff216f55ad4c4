/*
 * Keeps one process-wide LiteratorEngine, created by start, and routes every other call through
 * it. Each other method does nothing when the engine is still null, so calls made before start are
 * silently dropped. The session callback methods register listeners on the engine's
 * SessionComponent. The recording methods check that the session is ready and then send an intent,
 * one to an activity and the others to a service. The analytics overloads each launch a sender
 * coroutine in AnalyticsScope.scope and return at once.
 */
package ai.literal.core.client

import ai.literal.core.EngineState
import ai.literal.core.client.base.LiteratorConfig
import ai.literal.core.client.base.LiteratorSessionCallback
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.AnalyticsScope
import unnamed.BundleEventSender
import unnamed.FeatureFlags
import unnamed.JsonEventSender
import unnamed.LiteratorEngine
import unnamed.MapEventSender
import unnamed.RecordingController
import unnamed.SessionComponent

object Literator {
    /**
     * Volatile so that the unsynchronized methods below see the engine written inside the
     * synchronized start.
     */
    @Volatile
    private var engine: LiteratorEngine? = null

    @JvmStatic
    @Synchronized
    fun start(
        application: Application,
        accessToken: String,
        literatorConfig: LiteratorConfig
    ) {
        // A repeated call returns here, before the token check, so a later call with a blank token
        // does not throw once an engine exists.
        if (engine != null) {
            Log.w("Literator", "Literator already initialized, ignoring start request.")
            return
        }
        // A blank token reaches the else branch and throws IllegalStateException, and the engine
        // stays null.
        if (accessToken.isNotBlank()) {
            // check throws IllegalStateException when this is called off the main thread, before
            // any engine is built.
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "SDK must be initialized from main thread."
            }
            // This only logs; initialization continues even if the engine state is not
            // PENDING_INIT.
            if (LiteratorEngine.state != EngineState.PENDING_INIT) {
                Log.w("Literator", "Literator SDK already initialized")
            }
            // Only the touch-event flag and the icon resource come from the config; the other four
            // flags are always false.
            val featureFlags = FeatureFlags(
                /* insightsViaTouchEvent = */ literatorConfig.insightsViaTouchEvent,
                /* screenshotViaFragmentViewCreated = */ false,
                /* screenshotViaOnAttachToWindow = */ false,
                /* screenshotViaHierarchyChangeListener = */ false,
                /* recordAudioWithMicrophone = */ false,
                /* notificationIconRes = */ literatorConfig.notificationIconRes
            )
            // builder is null when the config supplied none, as defaultConfig does.
            engine = LiteratorEngine(
                application = application,
                accessToken = accessToken,
                builder = literatorConfig.okHttpClientBuilder,
                featureFlags = featureFlags
            )
        } else {
            throw IllegalStateException("Access token is required.")
        }
    }

    /**
     * runCatching swallows any failure from getComponent or addListener, and the caller gets no
     * sign that registration failed.
     */
    fun setSessionCallback(callback: LiteratorSessionCallback) {
        engine?.apply {
            // A missing session component is ignored
            runCatching {
                getComponent(SessionComponent::class).addListener(callback)
            }
        }
    }

    fun removeSessionCallback(callback: LiteratorSessionCallback) {
        engine?.apply {
            runCatching {
                getComponent(SessionComponent::class).removeListener(callback)
            }
        }
    }

    /**
     * Unlike the callback methods, this has no runCatching, so an exception from getComponent
     * reaches the caller; false is returned only when there is no engine.
     */
    fun isSessionReady(): Boolean {
        return engine?.run {
            getComponent(SessionComponent::class).isReady
        } ?: false
    }

    fun startRecordingRequest() {
        engine?.run {
            RecordingController.apply {
                if (sessionComponent.isReady) {
                    // The options bundle is null, so the activity starts with default launch
                    // options.
                    ContextCompat.startActivity(context, startIntent, null)
                } else {
                    Log.w("Literator", "Recording start requested, but session was not initialized.")
                }
            }
        }
    }

    /**
     * Resume, pause and stop follow the same pattern, and each delivers its command by sending its
     * own intent to startService.
     */
    fun resumeRecording() {
        engine?.run {
            RecordingController.apply {
                if (sessionComponent.isReady) {
                    context.startService(resumeIntent)
                } else {
                    Log.w("Literator", "Recording resume requested, but session was not initialized.")
                }
            }
        }
    }

    fun pauseRecording() {
        engine?.run {
            RecordingController.apply {
                if (sessionComponent.isReady) {
                    context.startService(pauseIntent)
                } else {
                    Log.w("Literator", "Recording pause requested, but session was not initialized.")
                }
            }
        }
    }

    fun stopRecording() {
        engine?.run {
            RecordingController.apply {
                if (sessionComponent.isReady) {
                    context.startService(stopIntent)
                } else {
                    Log.w("Literator", "Recording stop requested, but session was not initialized.")
                }
            }
        }
    }

    /**
     * Events sent before start are dropped with no log; otherwise the sender runs later in the
     * coroutine, after this method returns.
     */
    fun sendAnalytics(key: String, bundle: Bundle) {
        engine?.apply {
            AnalyticsScope.scope.launch(
                block = BundleEventSender(
                    engine = this,
                    eventName = key,
                    bundle = bundle
                )
            )
        }
    }

    /**
     * Same flow as the Bundle overload, carrying a map whose values may be null.
     */
    fun sendAnalytics(key: String, map: Map<String, Any?>) {
        engine?.apply {
            AnalyticsScope.scope.launch(
                block = MapEventSender(
                    engine = this,
                    eventName = key,
                    analyticsMap = map
                )
            )
        }
    }

    /**
     * Same flow, with the properties carried as a JSONObject.
     */
    fun sendAnalytics(key: String, jsonProperties: JSONObject) {
        engine?.apply {
            AnalyticsScope.scope.launch(
                block = JsonEventSender(
                    engine = this,
                    eventName = key,
                    properties = jsonProperties
                )
            )
        }
    }
}
