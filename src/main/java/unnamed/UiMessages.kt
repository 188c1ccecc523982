/*
 * Stops a model operation with a message for the user: show for a state that the operation
 * cannot go on from, reject for input that it refuses. Neither returns.
 */
package unnamed

object UiMessages {
  @JvmStatic
  fun show(message: String): Nothing = throw IllegalStateException(message)

  @JvmStatic
  fun reject(message: String): Nothing = throw IllegalArgumentException(message)
}
