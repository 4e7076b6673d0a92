/*
 * Immutable value for one task, with equality generated over all fields.
 */
package app.velrito

data class WidgetTask(
    val uuid: String,
    val content: String,
    val meta: String,
    val hide: Boolean,
)
