package krd.labmart.widgets

/** The phone's session for the widget's own traffic. */
data class WidgetSession(
  val api: String, val token: String, val exp: Double,
  val lang: String, val bgOnline: Boolean, val role: String
) {
  // a minute of slack before expiry
  val valid get() = exp > System.currentTimeMillis() + 60_000
}
