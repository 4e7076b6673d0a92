/*
 * Drives the real widget under Robolectric. Each test seeds the shared preferences, broadcasts an
 * update for a fresh widget id, then polls the main looper until the laid-out view shows the
 * expected texts. Clicks go through the views Glance built, and effects are checked both on screen
 * and in the stored taskCount and tasksJson. placeWidget must run before widgetView, click or
 * startedActivity, because those read the latest widgetId and started intents.
 */
package app.velrito

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.InvisibleActionTrampolineActivity
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppWidgetTest {
    /**
     * Task a has both times and no hide flag. Task b is hidden, and its content holds a newline,
     * which the widget cuts to "Call…".
     */
    private val twoTasks = """[{"uuid":"a","content":"Milk","startTime":"9:00","timeTaken":"1h"},
        {"uuid":"b","content":"Call\nAnn","hide":true}]"""

    /**
     * The JSON string is compared exactly, so any rewrite of tasksJson fails this, even one with
     * equal content.
     */
    private fun assertUnchanged() {
        assertEquals(2, preferences.getInt("taskCount", 0))
        assertEquals(twoTasks, preferences.getString("tasksJson", null))
    }

    private fun stored() = JSONArray(preferences.getString("tasksJson", null)).let { a -> List(a.length(), a::getJSONObject) }

    /**
     * Pops the next started intent, so each call consumes one, and fails unless it targets type
     * with data as its URI.
     */
    private fun startedActivity(type: Class<*>, data: String) = shadowOf(context).nextStartedActivity.also {
        assertEquals(type.name, it.component?.className)
        assertEquals(data, it.dataString)
    }

    @Test
    fun receiverDrawsTheStoredTasks() {
        // Order is header, plus, then circle, content and meta per task; b has no times, so its
        // meta is only the hidden mark.
        assertEquals(listOf("2 tasks", "+", "〇", "Milk", "9:00 · 1h", "〇", "Call…", "🙈"), placeWidget(2, twoTasks).texts())
    }

    @Test
    fun headerCountsZeroWhenTaskCountIsAbsent() {
        assertEquals("0 tasks", placeWidget(null, "[]").texts()[0])
    }

    @Test
    fun metaLeavesOutNullAndBlankTimesAndMarksHiddenTasks() {
        val json = """[{"uuid":"a","startTime":null,"timeTaken":"5m"},{"uuid":"b","startTime":"8:00","timeTaken":" "},
            {"uuid":"c","startTime":"7:00","hide":true}]"""
        // drop(2) skips header and plus, and chunked(3) splits rows into circle, content and meta.
        // Null or blank times vanish, and hide appends the mark after a space.
        assertEquals(listOf("5m", "8:00", "7:00 🙈"), placeWidget(3, json).texts().drop(2).chunked(3).map { it[2] })
    }

    @Test
    fun badJsonShowsNoRows() {
        // Unparsable JSON and items missing uuid or content both leave one empty text after header
        // and plus.
        assertEquals(listOf(""), placeWidget(2, "[{").texts().drop(2))
        assertEquals(listOf(""), placeWidget(2, """[{"uuid":"a"},{"content":"B"}]""").texts().drop(2))
    }

    @Test
    fun circleCompletesItsTask() {
        // The first circle is Milk's, so the click carries uuid a.
        placeWidget(2, twoTasks).click("〇")
        // Robolectric starts no activity: this builds Glance's trampoline.
        Robolectric.buildActivity(InvisibleActionTrampolineActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        // Polls until the header reads the singular "1 task", which shows that editTasks took the
        // count from 2 to 1.
        assertEquals(listOf("1 task", "+", "〇", "Call…", "🙈"), widgetView { "1 task" in it }.texts())
        assertEquals(1, preferences.getInt("taskCount", 0))
        assertEquals("b", stored().single().getString("uuid"))
    }

    @Test
    fun unknownUuidChangesNothing() {
        preferences.edit().putInt("taskCount", 2).putString("tasksJson", twoTasks).commit()
        // A bare GlanceId is enough here. removeAll matches nothing, the size stays 2, and
        // editTasks writes nothing.
        runBlocking { ToggleTaskAction().onAction(context, object : GlanceId {}, actionParametersOf(TaskUuidKey to "zzz")) }
        assertUnchanged()
    }

    @Test
    fun tapOffThePlusOpensMainActivity() {
        // Clicking the header text walks up to the parent that holds Glance's click.
        placeWidget(2, twoTasks).click("2 tasks")
        startedActivity(MainActivity::class.java, "velrito://open")
    }

    /** Opens AddTaskActivity from the widget's "+", types [content] and presses Add. */
    private fun addTask(content: String): AddTaskActivity {
        placeWidget(2, twoTasks).click("+")
        val intent = startedActivity(AddTaskActivity::class.java, "velrito://add-task")
        // setup runs onCreate, so the form exists before typing.
        return Robolectric.buildActivity(AddTaskActivity::class.java, intent).setup().get().apply {
            window.decorView.views().filterIsInstance<EditText>().single().setText(content)
            // Add launches a coroutine on MainScope, so the write and finish happen later, as the
            // main looper runs.
            window.decorView.click("Add")
        }
    }

    @Test
    fun plusOpensAddTaskActivityWhichAddsATask() {
        val activity = addTask("Water plants")
        // Waiting for "3 tasks" also lets that coroutine finish; the new row comes last.
        assertEquals(listOf("〇", "Water plants"), widgetView { "3 tasks" in it }.texts().takeLast(2))
        assertTrue(activity.isFinishing)
        assertEquals(3, preferences.getInt("taskCount", 0))
        assertEquals("Water plants", stored()[2].getString("content"))
        assertTrue(stored()[2].getString("uuid").isNotBlank())
    }

    @Test
    fun blankTextAddsNothing() {
        addTask("  ")
        // Drains the main looper so any posted work has run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertUnchanged()
    }
}

// Glance and WorkManager keep state in statics, which outlive a test under Robolectric: each
// widget gets a new WorkManager and an id of its own.
var widgetId = 0

val context get() = RuntimeEnvironment.getApplication()

/**
 * Reads the SharedPreferences the widget state wraps, so tests see what editTasks wrote.
 */
val preferences get() = runBlocking { HomeWidgetGlanceStateDefinition().getDataStore(context, "").data.first().preferences }

fun placeWidget(taskCount: Int?, tasksJson: String): View {
    // clear drops keys from earlier tests. A null taskCount leaves the key absent, which exercises
    // the 0 default.
    val edit = preferences.edit().clear().putString("tasksJson", tasksJson)
    if (taskCount != null) edit.putInt("taskCount", taskCount)
    edit.commit()
    val work = Configuration.Builder().build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, work, WorkManagerTaskExecutor(work.taskExecutor)))
    val manager = shadowOf(AppWidgetManager.getInstance(context))
    // Each update replaces the view, so getViewFor returns the latest layout.
    manager.setAlwaysRecreateViewsDuringUpdate(true)
    val provider = ComponentName(context, AppWidgetReceiver::class.java)
    // Pre-increment gives a new id per widget, starting at 1.
    manager.addBoundWidget(++widgetId, AppWidgetProviderInfo().apply { this.provider = provider })
    val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
    // The receiver handles this broadcast and starts Glance composing for that single id.
    context.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
    // Returns once any text appears, since an early layout may show none.
    return widgetView { it.isNotEmpty() }
}

/** Runs Glance's session until the laid-out widget shows what [done] wants. */
fun widgetView(done: (List<String>) -> Boolean): View {
    var texts = emptyList<String>()
    // Up to 200 rounds of 50 ms real sleep plus 100 ms of looper time, about 10 s of wall time,
    // before failing.
    repeat(200) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // No view yet means Glance has not pushed an update, so the next round retries.
        val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId) ?: return@repeat
        // Measuring and laying out at 800 by 800 pixels gives the views real bounds before they
        // are read or clicked.
        val size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        view.measure(size, size)
        view.layout(0, 0, 800, 800)
        texts = view.texts()
        if (done(texts)) return view
    }
    // The message carries the last texts seen, which is empty if no view ever came.
    throw AssertionError("the widget shows $texts")
}

/**
 * Depth first, each view before its children, so texts come out in layout order.
 */
fun View.views(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else listOf()

fun View.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

/** Clicks the text [text] where Glance put its click: on it or on a parent. */
fun View.click(text: String) = generateSequence(views().first { (it as? TextView)?.text?.toString() == text }) { it.parent as? View }
    .first { it.hasOnClickListeners() }.performClick()
