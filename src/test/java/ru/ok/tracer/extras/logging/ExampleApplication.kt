/*
 * The example app: its Application switches on the events it wants logged when it starts.
 */
package ru.ok.tracer.extras.logging

import android.app.Application
import ru.ok.tracer.extras.logging.TracerAppEventsLogger.Event

class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        TracerAppEventsLogger.register(
            this,
            Event.ACTIVITY_CREATED,
            Event.ACTIVITY_STARTED,
            Event.LOW_MEMORY
        )
    }
}
