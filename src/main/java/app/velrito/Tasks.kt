/*
 * Routes every task change through one path: load tasksJson ("[]" when absent) into a list, let
 * the caller change it, then write back list and count only if its size changed, and redraw every
 * widget.
 */
package app.velrito

import android.content.Context
import androidx.glance.appwidget.updateAll
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import org.json.JSONArray
import org.json.JSONObject

/** Edits the tasks that the widget reads, moves taskCount by as many as it added, and redraws. */
suspend fun editTasks(context: Context, edit: (MutableList<JSONObject>) -> Unit) {
    HomeWidgetGlanceStateDefinition().getDataStore(context, "").updateData { state ->
        val prefs = state.preferences
        val stored = JSONArray(prefs.getString("tasksJson", null) ?: "[]")
        val tasks = MutableList(stored.length(), stored::getJSONObject)
        edit(tasks)
        // A removal gives added -1, so taskCount drops by one; an edit that keeps the size
        // unchanged writes nothing.
        val added = tasks.size - stored.length()
        if (added != 0) {
            prefs.edit()
                .putString("tasksJson", JSONArray(tasks).toString())
                .putInt("taskCount", prefs.getInt("taskCount", 0) + added)
                .apply()
        }
        state
    }
    AppWidget().updateAll(context)
}
