// Stand-in for expo-modules-core's Module (npm source only): the host gives each module its
// AppContext and reads its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to the JS listeners of this module. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.emit(name, body)
  }
}
