package krd.labmart.app

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn -q test -Dtest=Start -Dsteps=FILE` runs the app under Robolectric and performs
 * the steps of FILE, printing after each what the call gave, the events sent to JS and what
 * Android shows. `$API` in FILE stands for the API server stand-in's address.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val host = Host()
    val steps = JSONArray(File(System.getProperty("steps", "example/steps.json")).readText()
      .replace("\$API", host.server.url))
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      println("> $step")
      try {
        host.step(step)?.let { println("  = $it") }
      } catch (e: Exception) {
        println("  ! ${e.javaClass.simpleName}: ${e.message}")
        host.settle()
      }
      host.events.forEach { println("  $it") }
      host.events.clear()
      host.shown().forEach { println("  $it") }
    }
    host.server.declines.forEach { println("server: decline of ${it.first} with ${it.second}") }
    host.server.stop()
  }
}
