// Stand-in for the Expo runtime's host side (autolinking, the module registry and the JS bridge;
// npm source only): creates the modules and packages that expo-module.config.json names, gives each
// module its AppContext, calls a module's function by name with JS values converted as Expo does,
// starts and stops JS observing its events, and creates its view with props.
package expo.modules

import android.content.Context
import android.view.View
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.InvocationTargetException
import org.json.JSONArray
import org.json.JSONObject

class ExpoHost(context: Context, onEvent: (module: String, event: String, body: Map<String, Any?>?) -> Unit) {
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  init {
    val names = config().getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      var name = ""
      module.appContext = AppContext(context) { event, body -> onEvent(name, event, body) }
      val definition = module.definition()
      name = definition.name
      modules[name] = module to definition
    }
  }

  private fun definition(module: String) =
    modules[module]?.second ?: throw IllegalArgumentException("no module $module")

  /** Calls [module].[function] with JS values, as JS would. */
  fun call(module: String, function: String, args: JSONArray): Any? {
    val body = definition(module).functions[function]
      ?: throw IllegalArgumentException("no function $module.$function")
    val invoke = body.javaClass.declaredMethods.first { it.name == "invoke" && !it.isBridge }
    invoke.isAccessible = true
    val values = invoke.parameterTypes.mapIndexed { i, type -> convert(args.opt(i), type) }
    return try {
      invoke.invoke(body, *values.toTypedArray()).takeUnless { it == Unit }
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  fun startObserving(module: String) = definition(module).onStartObserving?.invoke()

  fun stopObserving(module: String) = definition(module).onStopObserving?.invoke()

  /** Creates [module]'s view in [context] and sets the props that JS gives. */
  fun createView(module: String, context: Context, props: JSONObject): View {
    @Suppress("UNCHECKED_CAST")
    val definition = definition(module).views.first() as ViewDefinition<View>
    val view = definition.type.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, modules.getValue(module).first.appContext)
    for ((name, prop) in definition.props) if (props.has(name)) prop.second(view, convert(props.get(name), prop.first))
    return view
  }

  companion object {
    private fun config() = JSONObject(
      ExpoHost::class.java.getResourceAsStream("/expo-module.config.json")!!.reader().readText()
    ).getJSONObject("android")

    fun packages(): List<Package> {
      val names = config().optJSONArray("packages") ?: JSONArray()
      return (0 until names.length()).map {
        Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Package
      }
    }

    /** JS value to [type]: numbers to the parameter's number type, objects to Records or maps. */
    fun convert(value: Any?, type: Class<*>): Any? = when {
      value == null || value == JSONObject.NULL -> null
      value is JSONObject && Record::class.java.isAssignableFrom(type) -> record(value, type)
      value is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it), Any::class.java) }
      value is Number -> when (type.kotlin.javaObjectType) {
        Int::class.javaObjectType -> value.toInt()
        Double::class.javaObjectType -> value.toDouble()
        else -> value
      }
      else -> value
    }

    /** A Record from a JS object by its @Field names; absent fields keep their defaults. */
    private fun record(o: JSONObject, type: Class<*>): Any {
      val record = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !o.has(field.name)) continue
        field.isAccessible = true
        field.set(record, convert(o.get(field.name), field.type))
      }
      return record
    }
  }
}
