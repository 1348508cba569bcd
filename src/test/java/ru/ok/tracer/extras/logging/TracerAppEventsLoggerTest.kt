package ru.ok.tracer.extras.logging

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.extras.logging.TracerAppEventsLogger.Event

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class TracerAppEventsLoggerTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun clearEvents() {
        TracerAppEventsLogger.unregister(app, *Event.values())
        TracerCrashReport.logs.clear()
    }

    /** The messages written so far, checked to stand in the debug log with the prefix and in the crash report log without. */
    private fun logged(): List<String> {
        val prefix = "Extra Logging: "
        val debug = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
        assertEquals(debug, TracerCrashReport.logs.toList())
        return debug
    }

    private fun name(activity: Activity) = "${activity.localClassName}@${System.identityHashCode(activity)}"

    @Test
    fun exampleLogsItsActivityEvents() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy().get()
        assertEquals(listOf("Activity created: ${name(activity)}", "Activity started: ${name(activity)}"), logged())
    }

    @Test
    fun eachActivityEventIsLoggedUnderItsOwnBit() {
        TracerAppEventsLogger.register(app, Event.values().filter { it.name.startsWith("ACTIVITY_") })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy().get()
        val expected = listOf("created", "started", "resumed", "paused", "stopped", "destroyed").flatMap {
            listOf("Activity pre-$it", "Activity $it", "Activity post-$it")
        }.map { "$it: ${name(activity)}" }
        assertEquals(expected, logged())
    }

    @Test
    fun recreatedActivityIsLoggedWithSavedState() {
        TracerAppEventsLogger.register(app, Event.ACTIVITY_PRE_CREATED, Event.ACTIVITY_POST_CREATED)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val first = name(controller.get())
        val second = name(controller.recreate().get())
        fun created(state: String, name: String) =
            listOf("pre-created", "created", "post-created").map { "Activity $it$state: $name" } + "Activity started: $name"
        assertEquals(created("", first) + created(" with savedInstanceState", second), logged())
    }

    @Test
    fun componentEventsAreLogged() {
        TracerAppEventsLogger.register(app, Event.CONFIGURATION_CHANGED, Event.TRIM_MEMORY)
        app.onConfigurationChanged(Configuration())
        app.onLowMemory()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        app.onTrimMemory(1)
        assertEquals(listOf("Configuration changed", "Low memory", "Trim memory UI_HIDDEN", "Trim memory UNKNOWN"), logged())
    }

    @Test
    fun unregisterStopsLoggingAndEachGroupIsAttachedOnce() {
        TracerAppEventsLogger.unregister(app, Event.ACTIVITY_STARTED, Event.LOW_MEMORY)
        app.onLowMemory()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TracerAppEventsLogger.register(app, Event.LOW_MEMORY)
        TracerAppEventsLogger.register(app, Event.TRIM_MEMORY)
        app.onLowMemory()
        assertEquals(listOf("Activity created: ${name(activity)}", "Low memory"), logged())
    }

    @Test
    fun crashReportLogKeepsTheNewestMessages() {
        repeat(TracerCrashReport.MAX_LOGS + 1) { TracerCrashReport.log("$it") }
        assertEquals((1..TracerCrashReport.MAX_LOGS).map { "$it" }, TracerCrashReport.logs.toList())
    }
}
