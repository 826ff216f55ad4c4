/*
 * Holds the immutable settings that Literator.start reads: the touch-event insights flag, an
 * optional OkHttpClient.Builder and a notification icon resource. Instances come only from the
 * Builder or from defaultConfig, because the constructor is private. Both paths leave the icon at
 * -1 unless it is set.
 */
package ai.literal.core.client.base

import androidx.annotation.DrawableRes
import okhttp3.OkHttpClient

class LiteratorConfig private constructor(
    val insightsViaTouchEvent: Boolean,
    val okHttpClientBuilder: OkHttpClient.Builder?,
    val notificationIconRes: Int
) {
    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun defaultConfig(): LiteratorConfig = LiteratorConfig(
            insightsViaTouchEvent = false,
            okHttpClientBuilder = null,
            notificationIconRes = -1
        )
    }

    class Builder(
        private var okHttpClientBuilder: OkHttpClient.Builder? = null,
        private var insightsViaTouchEvent: Boolean = false,
        private var notificationIconRes: Int = -1
    ) {
        /**
         * Sets the [OkHttpClient.Builder] used by the SDK.
         */
        fun addNetworkLoggingToOkHttpBuilder(okHttpClientBuilder: OkHttpClient.Builder): Builder {
            // This only stores the given builder; nothing is added to it here.
            this.okHttpClientBuilder = okHttpClientBuilder
            return this
        }

        /**
         * apply returns this same Builder, so the setters chain.
         */
        fun insightsViaTouchEvent(enable: Boolean) = apply { insightsViaTouchEvent = enable }

        fun notificationIcon(@DrawableRes drawableRes: Int) = apply { notificationIconRes = drawableRes }

        /**
         * Each build passes the same OkHttpClient.Builder reference along, so configs built from
         * one Builder share it.
         */
        fun build(): LiteratorConfig = LiteratorConfig(
            insightsViaTouchEvent = insightsViaTouchEvent,
            okHttpClientBuilder = okHttpClientBuilder,
            notificationIconRes = notificationIconRes
        )
    }
}
