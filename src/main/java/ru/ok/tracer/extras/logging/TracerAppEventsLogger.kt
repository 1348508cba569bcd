/*
 * Logs selected Android activity, fragment and system callbacks to the debug logger and the crash
 * report log. Callers switch events on and off through register and unregister, which set or clear
 * one bit per Event in the shared mask myEvents. The activity and component callback objects are
 * attached or detached only when their whole group goes from empty to non-empty or back. Fragment
 * callbacks are attached from inside the activity callbacks when an activity is pre-created, so
 * fragment events appear only while activity callbacks are registered. Every handler checks its
 * own bit before logging, so the mask, not registration, decides what is written.
 */
package ru.ok.tracer.extras.logging

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.utils.DefaultActivityLifecycleCallbacks
import ru.ok.tracer.utils.Logger

/**
 * As a singleton, all state lives in one mask for the process, and register calls from different
 * places add to each other rather than replace each other.
 */
object TracerAppEventsLogger {

    /**
     * Bit n is set when the Event with ordinal n is enabled. With 33 events the highest bit used
     * is 32, well inside a Long. For example, enabling ACTIVITY_STARTED (ordinal 4) and LOW_MEMORY
     * (ordinal 31) gives 0x10 or 0x80000000.
     */
    private var myEvents: Long = 0

    /**
     * Forwards the varargs as a list; calling it with no events changes nothing.
     */
    fun register(
        context: Context,
        vararg events: Event
    ) {
        register(context, events.toList())
    }

    /**
     * Adds events to the mask, and events already enabled stay enabled, so repeating a call with
     * the same events is harmless. Group state is compared before and after, so this code adds
     * each callback object to the Application at most once.
     */
    fun register(
        context: Context,
        events: Iterable<Event>
    ) {
        // The cast throws ClassCastException if the application context is not an Application.
        val app = context.applicationContext as Application
        // Group flags are taken before the loop so the later comparison can detect the move from
        // no enabled event in a group to at least one.
        val hadActivity = myEvents and Event.NEED_ACTIVITY != 0L
        val hadComponent = myEvents and Event.NEED_COMPONENT != 0L
        for (event in events) {
            // Shifting 1L rather than 1 keeps bits above 31 correct: TRIM_MEMORY at ordinal 32
            // would wrap back to bit 0 in an Int.
            myEvents = myEvents or (1L shl event.ordinal)
        }
        val hasActivity = myEvents and Event.NEED_ACTIVITY != 0L
        val hasComponent = myEvents and Event.NEED_COMPONENT != 0L
        // Only a transition registers. If ACTIVITY_RESUMED was already on and ACTIVITY_PAUSED is
        // added, hadActivity is already true and nothing new is registered.
        if (!hadActivity && hasActivity) {
            app.registerActivityLifecycleCallbacks(LogActivityCallbacks)
        }
        if (!hadComponent && hasComponent) {
            app.registerComponentCallbacks(LogComponentCallbacks)
        }
    }

    /**
     * Mirrors register: it clears the given bits and detaches a callback object only when the last
     * event of its group is cleared. Clearing an event that was never enabled, or the same event
     * twice, leaves the mask unchanged.
     */
    fun unregister(
        context: Context,
        vararg events: Event
    ) {
        val app = context.applicationContext as Application
        val hadActivity = myEvents and Event.NEED_ACTIVITY != 0L
        val hadComponent = myEvents and Event.NEED_COMPONENT != 0L
        for (event in events) {
            // inv turns the single bit into a mask of all other bits, so the and clears just this
            // event.
            myEvents = myEvents and (1L shl event.ordinal).inv()
        }
        val hasActivity = myEvents and Event.NEED_ACTIVITY != 0L
        val hasComponent = myEvents and Event.NEED_COMPONENT != 0L
        // Detaches only when the group goes from some events to none, matching the single
        // registration made in register.
        if (hadActivity && !hasActivity) {
            app.unregisterActivityLifecycleCallbacks(LogActivityCallbacks)
        }
        if (hadComponent && !hasComponent) {
            app.unregisterComponentCallbacks(LogComponentCallbacks)
        }
    }

    /**
     * Declaration order is the bit layout. Each entry's ordinal is its bit in myEvents, and the
     * masks below are ranges over this order. Inserting or moving entries changes both the bit an
     * event uses and the group it falls in.
     */
    enum class Event {

        // Activity lifecycle
        ACTIVITY_PRE_CREATED,
        ACTIVITY_CREATED,
        ACTIVITY_POST_CREATED,

        ACTIVITY_PRE_STARTED,
        ACTIVITY_STARTED,
        ACTIVITY_POST_STARTED,

        ACTIVITY_PRE_RESUMED,
        ACTIVITY_RESUMED,
        ACTIVITY_POST_RESUMED,

        ACTIVITY_PRE_PAUSED,
        ACTIVITY_PAUSED,
        ACTIVITY_POST_PAUSED,

        ACTIVITY_PRE_STOPPED,
        ACTIVITY_STOPPED,
        ACTIVITY_POST_STOPPED,

        ACTIVITY_PRE_DESTROYED,
        ACTIVITY_DESTROYED,
        ACTIVITY_POST_DESTROYED,

        // Fragment lifecycle
        FRAGMENT_PRE_ATTACHED,
        FRAGMENT_ATTACHED,

        FRAGMENT_PRE_CREATED,
        FRAGMENT_CREATED,

        FRAGMENT_VIEW_CREATED,

        FRAGMENT_STARTED,
        FRAGMENT_RESUMED,
        FRAGMENT_PAUSED,
        FRAGMENT_STOPPED,

        FRAGMENT_VIEW_DESTROYED,

        FRAGMENT_DESTROYED,
        FRAGMENT_DETACHED,

        // Component callbacks
        CONFIGURATION_CHANGED,
        LOW_MEMORY,
        TRIM_MEMORY;

        companion object {

            // Fragment events are hooked through activity callbacks, so they need them too
            internal val NEED_ACTIVITY = maskOf(ACTIVITY_PRE_CREATED, FRAGMENT_DETACHED)
            /**
             * Covers ordinals 18 to 29 inclusive. When any of these is set, onActivityPreCreated
             * attaches the fragment callbacks to new FragmentActivity instances.
             */
            internal val NEED_FRAGMENT = maskOf(FRAGMENT_PRE_ATTACHED, FRAGMENT_DETACHED)
            /**
             * Covers ordinals 30 to 32, so the value has bits 30, 31 and 32 set, 0x1C0000000. Any
             * of them requires the component callbacks.
             */
            internal val NEED_COMPONENT = maskOf(CONFIGURATION_CHANGED, TRIM_MEMORY)

            /**
             * Builds a mask with a bit for every entry whose ordinal lies between from and to,
             * both ends included, using the enum's natural ordering by ordinal. If from comes
             * after to, the range is empty and the mask is zero.
             */
            private fun maskOf(from: Event, to: Event): Long {
                var result: Long = 0
                values().forEach {
                    if (it in from..to) {
                        result = result or (1L shl it.ordinal)
                    }
                }
                return result
            }
        }
    }

    /**
     * Each message goes to two places: the debug logger with an "Extra Logging: " prefix, and the
     * crash report log without it.
     */
    private fun log(msg: String) {
        Logger.d("Extra Logging: $msg")
        TracerCrashReport.log(msg)
    }

    /**
     * Once any activity-group bit is set, this object receives every activity callback, which is
     * why each override tests its own event bit.
     */
    private object LogActivityCallbacks : DefaultActivityLifecycleCallbacks {

        override fun onActivityPreCreated(
            activity: Activity,
            state: Bundle?
        ) {
            // Every handler below follows the same pattern: test the single bit for this event,
            // and skip building the string when it is clear.
            if (myEvents and (1L shl Event.ACTIVITY_PRE_CREATED.ordinal) != 0L) {
                // A non-null state means the activity is being recreated from saved state, and the
                // message marks this with a suffix.
                val s = if (state != null) " with savedInstanceState" else ""
                log("Activity pre-created$s: ${toString(activity)}")
            }

            // Fragment hooks are attached here and nowhere else. Activities created before
            // fragment events were enabled, and activities that are not FragmentActivity, produce
            // no fragment logs.
            if (activity is FragmentActivity && myEvents and Event.NEED_FRAGMENT != 0L) {
                // The true flag makes the callbacks recursive, so fragments in child fragment
                // managers are reported too. Each new activity has its own manager, so this runs
                // once per pre-created activity. Nothing removes these callbacks; once the
                // fragment bits are cleared they stay attached but log nothing.
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(LogFragmentCallbacks, true)
            }
        }

        override fun onActivityCreated(
            activity: Activity,
            state: Bundle?
        ) {
            if (myEvents and (1L shl Event.ACTIVITY_CREATED.ordinal) != 0L) {
                val s = if (state != null) " with savedInstanceState" else ""
                log("Activity created$s: ${toString(activity)}")
            }
        }

        override fun onActivityPostCreated(
            activity: Activity,
            state: Bundle?
        ) {
            if (myEvents and (1L shl Event.ACTIVITY_POST_CREATED.ordinal) != 0L) {
                val s = if (state != null) " with savedInstanceState" else ""
                log("Activity post-created$s: ${toString(activity)}")
            }
        }

        override fun onActivityPreStarted(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_PRE_STARTED.ordinal) != 0L) {
                log("Activity pre-started: ${toString(activity)}")
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_STARTED.ordinal) != 0L) {
                log("Activity started: ${toString(activity)}")
            }
        }

        override fun onActivityPostStarted(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_POST_STARTED.ordinal) != 0L) {
                log("Activity post-started: ${toString(activity)}")
            }
        }

        override fun onActivityPreResumed(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_PRE_RESUMED.ordinal) != 0L) {
                log("Activity pre-resumed: ${toString(activity)}")
            }
        }

        override fun onActivityResumed(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_RESUMED.ordinal) != 0L) {
                log("Activity resumed: ${toString(activity)}")
            }
        }

        override fun onActivityPostResumed(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_POST_RESUMED.ordinal) != 0L) {
                log("Activity post-resumed: ${toString(activity)}")
            }
        }

        override fun onActivityPrePaused(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_PRE_PAUSED.ordinal) != 0L) {
                log("Activity pre-paused: ${toString(activity)}")
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_PAUSED.ordinal) != 0L) {
                log("Activity paused: ${toString(activity)}")
            }
        }

        override fun onActivityPostPaused(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_POST_PAUSED.ordinal) != 0L) {
                log("Activity post-paused: ${toString(activity)}")
            }
        }

        override fun onActivityPreStopped(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_PRE_STOPPED.ordinal) != 0L) {
                log("Activity pre-stopped: ${toString(activity)}")
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_STOPPED.ordinal) != 0L) {
                log("Activity stopped: ${toString(activity)}")
            }
        }

        override fun onActivityPostStopped(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_POST_STOPPED.ordinal) != 0L) {
                log("Activity post-stopped: ${toString(activity)}")
            }
        }

        override fun onActivityPreDestroyed(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_PRE_DESTROYED.ordinal) != 0L) {
                log("Activity pre-destroyed: ${toString(activity)}")
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_DESTROYED.ordinal) != 0L) {
                log("Activity destroyed: ${toString(activity)}")
            }
        }

        override fun onActivityPostDestroyed(activity: Activity) {
            if (myEvents and (1L shl Event.ACTIVITY_POST_DESTROYED.ordinal) != 0L) {
                log("Activity post-destroyed: ${toString(activity)}")
            }
        }
    }

    /**
     * Receives events from every fragment manager it was attached to in onActivityPreCreated. Once
     * attached it gets all fragment callbacks, so it relies on the per-event bit checks to filter
     * them.
     */
    private object LogFragmentCallbacks : FragmentManager.FragmentLifecycleCallbacks() {

        override fun onFragmentPreAttached(
            fm: FragmentManager,
            f: Fragment,
            context: Context
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_PRE_ATTACHED.ordinal) != 0L) {
                log("Fragment pre-attached: ${toString(f)}")
            }
        }

        override fun onFragmentAttached(
            fm: FragmentManager,
            f: Fragment,
            context: Context
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_ATTACHED.ordinal) != 0L) {
                log("Fragment attached: ${toString(f)}")
            }
        }

        override fun onFragmentPreCreated(
            fm: FragmentManager,
            f: Fragment,
            state: Bundle?
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_PRE_CREATED.ordinal) != 0L) {
                // As with activities, a non-null state marks a fragment rebuilt from saved state.
                val s = if (state != null) " with savedInstanceState" else ""
                log("Fragment pre-created$s: ${toString(f)}")
            }
        }

        override fun onFragmentCreated(
            fm: FragmentManager,
            f: Fragment,
            state: Bundle?
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_CREATED.ordinal) != 0L) {
                val s = if (state != null) " with savedInstanceState" else ""
                log("Fragment created$s: ${toString(f)}")
            }
        }

        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            state: Bundle?
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_VIEW_CREATED.ordinal) != 0L) {
                val s = if (state != null) " with savedInstanceState" else ""
                log("Fragment view created$s: ${toString(f)}")
            }
        }

        override fun onFragmentStarted(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_STARTED.ordinal) != 0L) {
                log("Fragment started: ${toString(f)}")
            }
        }

        override fun onFragmentResumed(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_RESUMED.ordinal) != 0L) {
                log("Fragment resumed: ${toString(f)}")
            }
        }

        override fun onFragmentPaused(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_PAUSED.ordinal) != 0L) {
                log("Fragment paused: ${toString(f)}")
            }
        }

        override fun onFragmentStopped(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_STOPPED.ordinal) != 0L) {
                log("Fragment stopped: ${toString(f)}")
            }
        }

        override fun onFragmentViewDestroyed(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_VIEW_DESTROYED.ordinal) != 0L) {
                log("Fragment view destroyed: ${toString(f)}")
            }
        }

        override fun onFragmentDestroyed(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_DESTROYED.ordinal) != 0L) {
                log("Fragment destroyed: ${toString(f)}")
            }
        }

        override fun onFragmentDetached(
            fm: FragmentManager,
            f: Fragment
        ) {
            if (myEvents and (1L shl Event.FRAGMENT_DETACHED.ordinal) != 0L) {
                log("Fragment detached: ${toString(f)}")
            }
        }
    }

    /**
     * Registered with the Application only while a component event is enabled. Configuration,
     * low-memory and trim events have separate bits, so any one can be logged alone.
     */
    private object LogComponentCallbacks : ComponentCallbacks2 {

        override fun onConfigurationChanged(newConfig: Configuration) {
            // Only the fact of the change is logged; the new configuration is not put into the
            // message.
            if (myEvents and (1L shl Event.CONFIGURATION_CHANGED.ordinal) != 0L) {
                log("Configuration changed")
            }
        }

        override fun onLowMemory() {
            if (myEvents and (1L shl Event.LOW_MEMORY.ordinal) != 0L) {
                log("Low memory")
            }
        }

        override fun onTrimMemory(level: Int) {
            if (myEvents and (1L shl Event.TRIM_MEMORY.ordinal) != 0L) {
                // Maps the listed platform trim levels to readable names, and any other value logs
                // as UNKNOWN. For example, TRIM_MEMORY_UI_HIDDEN produces "Trim memory UI_HIDDEN".
                val levelString = when (level) {
                    ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
                    ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
                    ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
                    ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
                    ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
                    ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE"
                    ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE"
                    else -> "UNKNOWN"
                }
                log("Trim memory $levelString")
            }
        }
    }

    /**
     * localClassName gives the class name relative to the app package. The identity hash tells
     * apart two live instances of the same activity class, as in "MainActivity@12345".
     */
    private fun toString(activity: Activity): String {
        return "${activity.localClassName}@${System.identityHashCode(activity)}"
    }

    /**
     * Fragments use the full class name instead. The identity hash again separates instances, so
     * one fragment can be followed from attach to detach across the log.
     */
    private fun toString(fragment: Fragment): String {
        return fragment.javaClass.name + "@" + System.identityHashCode(fragment)
    }
}
