// Stand-in for the Labmart API server (not to be had here): the widget and calls endpoints on this
// machine's loopback, on a free port, with its state in memory and seeded by whoever starts it.
package labmart.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class ApiServer {
  /** The v:1 widget snapshot of each known token; a driver's active jobs are in driver.activeJobs. */
  val snapshots = ConcurrentHashMap<String, JSONObject>()

  /** Each push-decline received, as (call id, token). */
  val declines = CopyOnWriteArrayList<Pair<String, String>>()

  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val url: String get() = "http://${http.address.hostString}:${http.address.port}"

  fun start() = apply {
    http.createContext("/") { ex -> ex.use { handle(it) } }
    http.start()
  }

  fun stop() = http.stop(0)

  private fun handle(ex: HttpExchange) {
    val path = ex.requestURI.path
    val body = ex.requestBody.reader().readText()
    val decline = Regex("/calls/([^/]+)/push-decline").matchEntire(path)
    if (ex.requestMethod == "POST" && decline != null) {
      declines += decline.groupValues[1] to JSONObject(body).getString("token")
      return reply(ex, 204, null)
    }
    val snapshot = snapshots[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
      ?: return reply(ex, 401, null)
    when {
      ex.requestMethod == "GET" && path == "/widget/snapshot" -> reply(ex, 200, snapshot)
      ex.requestMethod == "PUT" && path == "/widget/duty" -> synchronized(snapshot) {
        val onDuty = JSONObject(body).getBoolean("onDuty")
        val driver = snapshot.getJSONObject("driver")
        if (!onDuty && driver.optInt("activeJobs") > 0) return reply(ex, 409, null)
        driver.put("onDuty", onDuty)
        reply(ex, 200, snapshot)
      }
      else -> reply(ex, 404, null)
    }
  }

  private fun reply(ex: HttpExchange, code: Int, body: JSONObject?) {
    val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
    ex.responseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
  }
}
