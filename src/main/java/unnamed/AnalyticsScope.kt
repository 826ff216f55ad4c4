/*
 * Records analytics events as 'event' insights, taking their properties from a Bundle, a Map or a
 * JSONObject. Each EventSender is a suspend function of a scope. Invoking it gets the
 * InsightEngine from the engine and records the event name together with the converted properties.
 * AnalyticsScope offers a shared IO scope whose SupervisorJob keeps one failed child from
 * cancelling the others.
 */
package unnamed

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject

object AnalyticsScope {
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}

abstract class EventSender(
    private val engine: LiteratorEngine,
    private val eventName: String,
    private val properties: Any
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.getComponent(InsightEngine::class)
            .record("event", mapOf("name" to eventName, "properties" to jsonValue(properties)))
    }

    /**
     * Converts recursively into plain maps, lists and scalars: JSON null becomes null, any other
     * unknown object becomes its toString. For example, a Bundle {count=3, tags=["a","b"] as
     * Array} becomes {count=3, tags=[a, b]}.
     */
    private fun jsonValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associate { it.key.toString() to jsonValue(it.value) }
        is Bundle -> value.keySet().associateWith { jsonValue(@Suppress("DEPRECATION") value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { jsonValue(value.get(it)) }
        is JSONArray -> List(value.length()) { jsonValue(value.get(it)) }
        is Iterable<*> -> value.map(::jsonValue)
        is Array<*> -> value.map(::jsonValue)
        else -> value.toString()
    }
}

class BundleEventSender(engine: LiteratorEngine, eventName: String, bundle: Bundle) :
    EventSender(engine, eventName, bundle)

class MapEventSender(engine: LiteratorEngine, eventName: String, analyticsMap: Map<String, Any?>) :
    EventSender(engine, eventName, analyticsMap)

class JsonEventSender(engine: LiteratorEngine, eventName: String, properties: JSONObject) :
    EventSender(engine, eventName, properties)
