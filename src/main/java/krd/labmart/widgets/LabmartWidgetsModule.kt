/*
 * Exposes one native module to JavaScript whose functions all share one private preferences file,
 * named by PREFS, as the store between the app and the widgets. Each function that changes the
 * store commits synchronously and only then calls WidgetApi.redrawAll, so any redraw that reads
 * the file sees the new value.
 */
package krd.labmart.widgets

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

const val PREFS = "labmart_widget"
const val SNAPSHOT_KEY = "snapshot"

/**
 * Мост для JS: пишет снапшот и сессию виджета в SharedPreferences и перерисовывает все виджеты.
 */
class LabmartWidgetsModule : Module() {
  /**
   * Resolved on every access, and throws IllegalStateException once the React context is gone, so
   * a call made then fails before touching the store.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw IllegalStateException("no context")

  override fun definition() = ModuleDefinition {
    Name("LabmartWidgets")

    // Returns a constant true.
    Function("isAvailable") { true }

    Function("setSnapshot") { json: String ->
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(SNAPSHOT_KEY, json).commit() // commit(): запись синхронно до перерисовки
      WidgetApi.redrawAll(context)
      true
    }

    // Сохраняет access-токен и сбрасывает прошлую ошибку дежурства.
    Function("setSession") { json: String ->
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(SESSION_KEY, json)
        .remove(DUTY_ERROR_KEY)
        .commit()
      WidgetApi.redrawAll(context)
      true
    }

    // Удаляет только access-токен, снапшот остаётся.
    Function("clearSession") {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(SESSION_KEY).commit()
      WidgetApi.redrawAll(context)
    }

    Function("getSnapshot") {
      // Returns null when no snapshot has been stored or after clear.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SNAPSHOT_KEY, null)
    }

    Function("clear") {
      // Removes only the snapshot and leaves the session in place.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(SNAPSHOT_KEY).commit()
      WidgetApi.redrawAll(context)
    }
  }
}
