/*
 * Robolectric tests that drive activities, fragments and the Application's component callbacks
 * through their lifecycles and check which messages TracerAppEventsLogger writes. Each check goes
 * through logged(), which requires the same messages, in the same order, in both the debug log
 * (with a prefix) and the TracerCrashReport log. ExampleApplication registers ACTIVITY_CREATED,
 * ACTIVITY_STARTED and LOW_MEMORY, so every test starts with those events on. The cleanup after
 * each test removes the rest.
 */
package ru.ok.tracer.extras.logging

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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
        // Unregisters every event and empties the crash report log, because both live in singleton
        // objects that would otherwise carry one test's registrations and messages into the next.
        TracerAppEventsLogger.unregister(app, *Event.values())
        TracerCrashReport.logs.clear()
    }

    /** The messages written so far, checked to stand in the debug log with the prefix and in the crash report log without. */
    private fun logged(): List<String> {
        val prefix = "Extra Logging: "
        // Filtering by the prefix drops unrelated debug lines. The assert below fails if any
        // message reached only one of the two logs.
        val debug = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
        assertEquals(debug, TracerCrashReport.logs.toList())
        return debug
    }

    /**
     * Rebuilds the name the logger prints for an activity: its local class name, then "@", then
     * its identity hash, so two instances of one class get different names.
     */
    private fun name(activity: Activity) = "${activity.localClassName}@${System.identityHashCode(activity)}"

    @Test
    fun exampleLogsItsActivityEvents() {
        // Only created and started are expected, since those are the only activity events
        // ExampleApplication turned on; pause, stop and destroy log nothing.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy().get()
        assertEquals(listOf("Activity created: ${name(activity)}", "Activity started: ${name(activity)}"), logged())
    }

    @Test
    fun eachActivityEventIsLoggedUnderItsOwnBit() {
        // ACTIVITY_CREATED and ACTIVITY_STARTED are registered again here, yet the expected list
        // holds each of their messages once, so a repeated registration must not double the
        // output.
        TracerAppEventsLogger.register(app, Event.values().filter { it.name.startsWith("ACTIVITY_") })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy().get()
        // Six stages times three callbacks gives 18 messages, for example "Activity pre-created",
        // "Activity created", "Activity post-created", then the same for started.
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
        // recreate() builds a new instance from saved state, so the second name differs and its
        // created messages carry the " with savedInstanceState" suffix. Destroying the first
        // instance logs nothing, since no destroyed event is on.
        val second = name(controller.recreate().get())
        fun created(state: String, name: String) =
            listOf("pre-created", "created", "post-created").map { "Activity $it$state: $name" } + "Activity started: $name"
        assertEquals(created("", first) + created(" with savedInstanceState", second), logged())
    }

    class ViewFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = View(inflater.context)
    }

    /** Shows a fragment with a view, and a child fragment in it, then takes the activity through destroy. */
    private fun showFragments(): List<String> {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val parent = ViewFragment()
        val child = Fragment()
        // commitNow runs the transaction at once, so the parent is fully resumed before the child
        // is added on the next line.
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, parent).commitNow()
        parent.childFragmentManager.beginTransaction().add(child, "child").commitNow()
        controller.pause().stop().destroy()
        // Fragment names use the full class name, unlike activity names.
        return listOf(parent, child).map { "${it.javaClass.name}@${System.identityHashCode(it)}" }
    }

    @Test
    fun fragmentEventsAreLoggedForChildFragmentsToo() {
        TracerAppEventsLogger.register(app, Event.values().filter { it.name.startsWith("FRAGMENT_") })
        val (parent, child) = showFragments()
        fun logs(name: String, vararg events: String) = events.map { "Fragment $it: $name" }
        val created = arrayOf("pre-attached", "attached", "pre-created", "created")
        // The parent reaches resumed before the child is attached. On teardown, each of paused,
        // stopped and view destroyed comes child first, then parent, and the child is destroyed
        // and detached before the parent.
        val expected = logs(parent, *created, "view created", "started", "resumed") + logs(child, *created, "started", "resumed") +
            listOf("paused", "stopped", "view destroyed").flatMap { logs(child, it) + logs(parent, it) } +
            logs(child, "destroyed", "detached") + logs(parent, "destroyed", "detached")
        assertEquals(expected, logged().filter { it.startsWith("Fragment ") })
    }

    @Test
    fun fragmentAttachAndDetachAloneAreLogged() {
        // With the app's activity events off, the unfiltered log holds only fragment messages. No
        // "pre-attached" message is expected, so each pre-event is registered separately from its
        // main event.
        TracerAppEventsLogger.unregister(app, Event.ACTIVITY_CREATED, Event.ACTIVITY_STARTED)
        TracerAppEventsLogger.register(app, Event.FRAGMENT_ATTACHED, Event.FRAGMENT_DETACHED)
        val (parent, child) = showFragments()
        assertEquals(
            listOf("attached: $parent", "attached: $child", "detached: $child", "detached: $parent").map { "Fragment $it" },
            logged()
        )
    }

    @Test
    fun componentEventsAreLogged() {
        TracerAppEventsLogger.register(app, Event.CONFIGURATION_CHANGED, Event.TRIM_MEMORY)
        app.onConfigurationChanged(Configuration())
        app.onLowMemory()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // Level 1 is expected to print as UNKNOWN, while TRIM_MEMORY_UI_HIDDEN prints by its name.
        app.onTrimMemory(1)
        assertEquals(listOf("Configuration changed", "Low memory", "Trim memory UI_HIDDEN", "Trim memory UNKNOWN"), logged())
    }

    @Test
    fun unregisterStopsLoggingAndEachGroupIsAttachedOnce() {
        TracerAppEventsLogger.unregister(app, Event.ACTIVITY_STARTED, Event.LOW_MEMORY)
        app.onLowMemory()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Registering a second event of the same group must not attach the callbacks twice; one
        // "Low memory" is expected, not two.
        TracerAppEventsLogger.register(app, Event.LOW_MEMORY)
        TracerAppEventsLogger.register(app, Event.TRIM_MEMORY)
        app.onLowMemory()
        assertEquals(listOf("Activity created: ${name(activity)}", "Low memory"), logged())
    }

    @Test
    fun crashReportLogKeepsTheNewestMessages() {
        // Logs "0" to "100", 101 messages. On the last one the deque is full, so "0" is dropped
        // and "1" to "100" remain.
        repeat(TracerCrashReport.MAX_LOGS + 1) { TracerCrashReport.log("$it") }
        assertEquals((1..TracerCrashReport.MAX_LOGS).map { "$it" }, TracerCrashReport.logs.toList())
    }
}
