// Stand-in for expo-modules-core's module DSL (npm source only): the members the modules call.
// A Function's lambda is kept whole; the host calls it with JS values converted to its parameter
// types.
package expo.modules.kotlin.modules

import android.view.View
import kotlin.reflect.KClass

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, kotlin.Function<Any?>>,
  val events: List<String>,
  val onStartObserving: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val views: List<ViewDefinition<*>>
)

class ViewDefinition<T : View>(val type: KClass<T>, val props: Map<String, Pair<Class<*>, (T, Any?) -> Unit>>)

class ViewDefinitionBuilder<T : View>(private val type: KClass<T>) {
  val props = LinkedHashMap<String, Pair<Class<*>, (T, Any?) -> Unit>>()

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = P::class.java to (body as (T, Any?) -> Unit)
  }

  fun build() = ViewDefinition(type, props)
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  /**
   * A module that never calls Name keeps this empty name in this stub, unlike expo-modules-core,
   * which falls back to the module class's simple name.
   */
  private var name = ""
  private val functions = LinkedHashMap<String, kotlin.Function<Any?>>()
  private val events = ArrayList<String>()
  private var onStart: (() -> Unit)? = null
  private var onStop: (() -> Unit)? = null
  private val views = ArrayList<ViewDefinition<*>>()

  fun Name(name: String) { this.name = name }

  fun Function(name: String, body: kotlin.Function<Any?>) { functions[name] = body }

  fun Events(vararg names: String) { events += names }

  fun OnStartObserving(body: () -> Unit) { onStart = body }

  fun OnStopObserving(body: () -> Unit) { onStop = body }

  fun <T : View> View(type: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewDefinitionBuilder(type).apply(body).build()
  }

  fun build() = ModuleDefinitionData(name, functions, events, onStart, onStop, views)
}

@Suppress("FunctionName")
inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
