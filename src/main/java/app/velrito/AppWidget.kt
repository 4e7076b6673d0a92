/*
 * Renders a home-screen widget with Jetpack Glance that lists tasks stored through the home_widget
 * plugin's shared preferences. provideGlance reads the current state. GlanceContent takes a task
 * count and a JSON task array from it, turns the array into WidgetTask values with parseTasks, and
 * lays out a header followed by either an empty placeholder or one TaskRow per task. The card
 * opens MainActivity, the header's "+" opens AddTaskActivity, and each task's circle runs
 * ToggleTaskAction with that task's uuid. Data flows one way, from stored preferences into the
 * layout, and nothing here writes state.
 */
package app.velrito

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition

import org.json.JSONArray

class AppWidget : GlanceAppWidget() {
    /**
     * The home_widget state definition makes currentState expose the preferences the host app
     * writes, which is where the "taskCount" and "tasksJson" keys read below come from.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // State is read inside the composition, so each render uses the values stored at that
            // moment.
            val state = currentState<HomeWidgetGlanceState>()
            GlanceContent(context, state)
        }
    }

    @Composable
    private fun GlanceContent(context: Context, state: HomeWidgetGlanceState) {
        val prefs = state.preferences
        // The header shows this stored count rather than the size of the parsed list, and falls
        // back to 0 when the key is absent.
        val taskCount = prefs.getInt("taskCount", 0)
        val tasksJson = prefs.getString("tasksJson", null)
        // A missing, blank or unparsable JSON string yields an empty list, which selects the empty
        // state below.
        val tasks = parseTasks(tasksJson)

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            data = Uri.parse("velrito://open")
        }

        val addTaskIntent = Intent(context, AddTaskActivity::class.java).apply {
            data = Uri.parse("velrito://add-task")
        }

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(
                    ColorProvider(
                        day = Color(0xFF_F7_F0_E3),
                        night = Color(0xFF_20_21_24),
                    ),
                )
                .padding(8.dp)
                .clickable(actionStartActivity(openAppIntent)),
        ) {
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(
                        ColorProvider(
                            day = Color(0xFF_FF_FB_F0),
                            night = Color(0xFF_2B_2C_31),
                        ),
                    )
                    .cornerRadius(12.dp)
                    .padding(start = 10.dp, top = 4.dp, end = 2.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.Horizontal.Start,
            ) {
                Header(taskCount, addTaskIntent)
                Spacer(modifier = GlanceModifier.height(4.dp))
                if (tasks.isEmpty()) {
                    EmptyState()
                } else {
                    LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                        // Item ids come from the uuid's hash, so a task keeps the same id when its
                        // position in the list changes.
                        items(tasks.size, itemId = { index -> tasks[index].uuid.hashCode().toLong() }) { index ->
                            TaskRow(tasks[index])
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Header(count: Int, addTaskIntent: Intent) {
        val headerColor = ColorProvider(
            day = Color(0xFF9E9E9E),
            night = Color(0xFFAEAEAE),
        )
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Vertical.CenterVertically,
        ) {
            Text(
                text = "$count task${if (count == 1) "" else "s"}",
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = headerColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                ),
            )
            Text(
                text = "+",
                modifier = GlanceModifier
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clickable(actionStartActivity(addTaskIntent)),
                style = TextStyle(
                    color = headerColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Normal,
                ),
            )
        }
    }

    @Composable
    fun TaskRow(task: WidgetTask) {
        val textColor = ColorProvider(
            day = Color(0xFF2D2416),
            night = Color(0xFFF4EEE2),
        )
        val metaColor = ColorProvider(
            day = Color(0xFF8A765D),
            night = Color(0xFFB7A68C),
        )

        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.Vertical.Top,
        ) {
            Text(
                text = "〇",
                modifier = GlanceModifier
                    .width(22.dp)
                    .clickable(
                        actionRunCallback<ToggleTaskAction>(
                            actionParametersOf(TaskUuidKey to task.uuid),
                        ),
                    ),
                style = TextStyle(
                    color = ColorProvider(
                        day = Color(0xFF2F5D50),
                        night = Color(0xFF84C4A4),
                    ),
                    fontSize = 15.sp,
                ),
            )

            Column(modifier = GlanceModifier.defaultWeight()) {
                // Only the first line of multi-line content is shown, followed by "…".
                val shownContent = if (task.content.contains('\n')) {
                    // For "Buy milk\nand eggs" this yields "Buy milk…". The maxLines = 1 below
                    // still clips a long single line.
                    task.content.substringBefore('\n') + "…"
                } else {
                    task.content
                }
                Text(
                    text = shownContent,
                    style = TextStyle(color = textColor, fontSize = 13.sp),
                    maxLines = 1,
                )

                val shownMeta = when {
                    // With meta "A · B" and hide set, the result is "A · B 🙈". A hidden task with
                    // no times shows only the emoji, and an unhidden one shows its meta, which may
                    // be empty.
                    task.hide && task.meta.isNotEmpty() -> "${task.meta} 🙈"
                    task.hide -> "🙈"
                    else -> task.meta
                }

                // An empty meta string skips the second line entirely, leaving the row as a single
                // line of text.
                if (shownMeta.isNotEmpty()) {
                    Text(
                        text = shownMeta,
                        style = TextStyle(color = metaColor, fontSize = 10.sp),
                        maxLines = 1,
                    )
                }
            }
        }
    }

    @Composable
    private fun EmptyState() {
        val emptyColor = ColorProvider(
            day = Color(0xFF8A765D),
            night = Color(0xFFB7A68C),
        )
        Text(
            text = "",
            style = TextStyle(color = emptyColor, fontSize = 13.sp),
        )
    }

    private fun parseTasks(json: String?): List<WidgetTask> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // optString gives "" for a missing key and the text "null" for a JSON null, so
                // both checks turn those into null, and listOfNotNull later drops them.
                val start = obj.optString("startTime").takeIf { it.isNotBlank() && it != "null" }
                val timeTaken = obj.optString("timeTaken").takeIf { it.isNotBlank() && it != "null" }
                // meta joins the surviving values with " · ". startTime "A" and timeTaken "B" give
                // "A · B", a single value appears alone, and neither gives "".
                WidgetTask(
                    uuid = obj.getString("uuid"),
                    content = obj.optString("content", ""),
                    meta = listOfNotNull(start, timeTaken).joinToString(" · "),
                    hide = obj.optBoolean("hide", false),
                )
            }
        } catch (e: Exception) {
            // Any exception, from malformed JSON to a single bad element, discards every task and
            // shows the empty state instead of a partial list.
            emptyList()
        }
    }
}
