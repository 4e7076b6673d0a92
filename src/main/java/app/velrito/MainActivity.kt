package app.velrito

import android.app.Activity

/** The app's entry screen, which a tap on the widget opens. */
class MainActivity : Activity()
