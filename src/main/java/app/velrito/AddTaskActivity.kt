/*
 * Builds a one-field form in code. On Add, it appends the nonblank text as a new task with a
 * random uuid through editTasks, then closes.
 */
package app.velrito

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Opened from the widget's "+": adds the typed text as a task at the end of the list. */
class AddTaskActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val field = EditText(this)
        val add = Button(this)
        add.text = "Add"
        add.setOnClickListener {
            val content = field.text.toString()
            // Blank or space-only text is dropped and the activity stays open.
            if (content.isBlank()) return@setOnClickListener
            MainScope().launch {
                editTasks(this@AddTaskActivity) { tasks ->
                    tasks.add(JSONObject().put("uuid", UUID.randomUUID().toString()).put("content", content))
                }
                // finish runs only after editTasks returns, so the store has been written and the
                // widgets redrawn before the activity closes.
                finish()
            }
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(field)
        layout.addView(add)
        setContentView(layout)
    }
}
