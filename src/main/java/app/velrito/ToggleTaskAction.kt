package app.velrito

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Carries the uuid of the task whose circle was tapped. */
val TaskUuidKey = ActionParameters.Key<String>("taskUuid")

/** The widget lists open tasks, so toggling one completes it: it leaves the list. */
class ToggleTaskAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val uuid = parameters[TaskUuidKey] ?: return
        editTasks(context) { tasks -> tasks.removeAll { it.optString("uuid") == uuid } }
    }
}
