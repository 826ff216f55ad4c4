package unnamed

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import okio.GzipSource
import okio.buffer

/** Records each call as a network insight; [excludedHeaders] are left out, bodies only while [logBodies]. */
class NetworkInterceptor(
    private val insightEngine: InsightEngine,
    private val excludedHeaders: Set<String>,
    private val logBodies: Boolean
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Timing starts before proceed, so durationMs covers the rest of the chain and the wait
        // for response headers.
        val start = System.nanoTime()
        val response = chain.proceed(request)
        val data = mutableMapOf<String, Any?>(
            "method" to request.method,
            "url" to request.url.toString(),
            "status" to response.code,
            "durationMs" to (System.nanoTime() - start) / 1_000_000,
            "requestHeaders" to headers(request.headers),
            "responseHeaders" to headers(response.headers)
        )
        if (logBodies) {
            // One-shot bodies are skipped because writing one here would use it up before the real
            // send. An unknown length (-1) is outside 0..MAX_BODY, so that body is skipped too.
            data["requestBody"] = request.body?.takeIf { !it.isOneShot() && it.contentLength() in 0..MAX_BODY }
                ?.let { body -> Buffer().also { body.writeTo(it) }.readUtf8() }
            // Event streams may never end, so waiting for up to MAX_BODY bytes could block the
            // call.
            val streamed = response.body?.contentType()?.subtype == "event-stream"
            data["responseBody"] = if (streamed) null else runCatching {
                val gzip = response.header("Content-Encoding").equals("gzip", ignoreCase = true)
                // peek() leaves the body unread for the app. A missing body throws here, and
                // runCatching turns that into null.
                val source = response.body!!.source().peek().let { if (gzip) GzipSource(it).buffer() else it }
                source.request(MAX_BODY)
                source.buffer.let { it.readUtf8(minOf(it.size, MAX_BODY)) }
            }.getOrNull()
        }
        insightEngine.record("network", data)
        return response
    }

    /**
     * HTTP header names ignore case, so exclusion compares them that way.
     */
    private fun headers(headers: Headers) =
        headers.toMultimap().filterKeys { name -> excludedHeaders.none { it.equals(name, ignoreCase = true) } }

    private companion object {
        /**
         * 1 shl 20 = 1,048,576 bytes, the cap on each logged body.
         */
        const val MAX_BODY = 1L shl 20
    }
}
