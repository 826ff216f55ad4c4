package unnamed

import ai.literal.core.database.InsightDao
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

interface InsightEngine {
    /** The insight as it is stored and sent: its type, its time and its data. */
    fun toJson(type: String, data: Map<String, Any?>): String

    fun record(type: String, data: Map<String, Any?>)
}

class InsightEngineImpl(
    private val syncRequester: SyncRequester,
    moshi: Moshi,
    private val insights: InsightDao
) : InsightEngine {
    private val adapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    override fun toJson(type: String, data: Map<String, Any?>): String =
        adapter.toJson(mapOf("type" to type, "time" to TimestampFormat.now(), "data" to data))

    override fun record(type: String, data: Map<String, Any?>) {
        insights.insert(toJson(type, data))
        syncRequester.sync()
    }
}
