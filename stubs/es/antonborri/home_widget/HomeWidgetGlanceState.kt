// Stand-in for the home_widget Flutter plugin's Glance state, which no registry here serves: it
// hands the widget the SharedPreferences where the app stores its data.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import java.io.File
import kotlinx.coroutines.flow.flow

class HomeWidgetGlanceState(val preferences: SharedPreferences)

class HomeWidgetGlanceStateDefinition : GlanceStateDefinition<HomeWidgetGlanceState> {
    override suspend fun getDataStore(context: Context, fileKey: String) = object : DataStore<HomeWidgetGlanceState> {
        private val preferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        // A new state on each read, or Compose would skip the redraw after a change.
        override val data = flow { emit(HomeWidgetGlanceState(preferences)) }

        override suspend fun updateData(transform: suspend (t: HomeWidgetGlanceState) -> HomeWidgetGlanceState) =
            transform(HomeWidgetGlanceState(preferences))
    }

    override fun getLocation(context: Context, fileKey: String) =
        File(context.applicationInfo.dataDir, "shared_prefs/HomeWidgetPreferences.xml")
}
