/*
 * A process-wide map from class to instance, used by other code to find its collaborators.
 * getComponent throws IllegalStateException naming the class when nothing is registered, and casts
 * the instance otherwise.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object ComponentRegistry {
    @JvmField
    val components: MutableMap<Class<*>, Any> = ConcurrentHashMap()

    @JvmStatic
    fun components(): MutableMap<Class<*>, Any> = components

    inline fun <reified T : Any> getComponent(): T = DependencyLookup().get(T::class)
}

class DependencyLookup {
    fun <T : Any> get(type: KClass<T>): T = type.java.cast(
        checkNotNull(ComponentRegistry.components[type.java]) { "Component '${type.java}' could not be found" }
    )
}
