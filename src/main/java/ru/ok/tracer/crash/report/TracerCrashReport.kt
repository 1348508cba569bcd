/*
 * The crash report log: keeps the most recent messages in memory, oldest first, for a crash report.
 * Past MAX_LOGS messages the oldest is dropped.
 */
package ru.ok.tracer.crash.report

object TracerCrashReport {

    internal const val MAX_LOGS = 100

    internal val logs = ArrayDeque<String>()

    fun log(msg: String) {
        if (logs.size == MAX_LOGS) {
            logs.removeFirst()
        }
        logs.addLast(msg)
    }
}
