/*
 * Takes a screenshot on each touch-down in root views added while the insightsViaTouchEvent flag
 * is on. RootViewsListener checks the flag and hands each added view to the single tracker. The
 * tracker puts a touch interceptor on that view's phone window, and the interceptor asks
 * ScreenshotEngine to capture the view. Views without a phone window are skipped.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import curtains.OnRootViewsChangedListener
import curtains.OnTouchEventListener
import curtains.phoneWindow
import curtains.touchEventInterceptors

class RootViewTracker private constructor() {
    class Config {
        val enabled: Boolean
            get() = (ComponentRegistry.components()[FeatureFlags::class.java] as FeatureFlags?)?.insightsViaTouchEvent == true
    }

    fun track(rootView: View) {
        rootView.phoneWindow?.touchEventInterceptors?.add(OnTouchEventListener { event ->
            if (event.action == MotionEvent.ACTION_DOWN) ComponentRegistry.getComponent<ScreenshotEngine>().capture(rootView)
        })
    }

    companion object {
        val instance by lazy { RootViewTracker() }

        val config = Config()
    }
}

class RootViewsListener private constructor() : OnRootViewsChangedListener {
    override fun onRootViewsChanged(view: View, added: Boolean) {
        if (added && RootViewTracker.config.enabled) RootViewTracker.instance.track(view)
    }

    companion object {
        val instance by lazy { RootViewsListener() }
    }
}
