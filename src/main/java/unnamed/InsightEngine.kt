package unnamed

import ai.literal.core.database.InsightDao
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

interface InsightEngine {
    /** Stores the insight, with the [file] it waits to upload if any, and asks for a sync. */
    fun record(type: String, data: Map<String, Any?>, file: String? = null)
}

class InsightEngineImpl(
    private val syncRequester: SyncRequester,
    moshi: Moshi,
    private val insights: InsightDao
) : InsightEngine {
    private val adapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    override fun record(type: String, data: Map<String, Any?>, file: String?) {
        insights.insert(adapter.toJson(mapOf("type" to type, "time" to TimestampFormat.now(), "data" to data)), file)
        syncRequester.sync()
    }
}
