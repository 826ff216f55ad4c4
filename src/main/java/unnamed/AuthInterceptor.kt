/*
 * Adds the access token, a JSON content type, a composed User-Agent and SDK and app identity
 * headers to each request that passes through this interceptor, then passes the rebuilt request on
 * down the chain. App and device values come from a BuildInfo fetched from ComponentRegistry when
 * the interceptor is built.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

internal class AuthInterceptor(private val accessToken: String) : Interceptor {
    private val buildInfo: BuildInfo = ComponentRegistry.getComponent<BuildInfo>()
    /**
     * Built once per interceptor, because the BuildInfo fields it reads are all vals.
     */
    private val userAgent = buildUserAgent(buildInfo)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .addHeader("Literal-Access-Token-V1", accessToken)
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .addHeader("User-Agent", userAgent)
            .addHeader("Literal-Sdk-Version", "1.2.0")
            .addHeader("Literal-Sdk-Platform", "Android")
            .addHeader("Literal-Sdk-App-Id", buildInfo.packageName)
            .addHeader("Literal-Sdk-App-Version", buildInfo.versionName)
            .build()
        return chain.proceed(request)
    }

    private fun buildUserAgent(buildInfo: BuildInfo): String {
        return with(buildInfo) {
            "LiteralSDK(1.2.0) / $packageName - " +
                "$versionName($versionCode); $installerName; " +
                "($deviceName; Android $osVersion)"
        }
    }
}
