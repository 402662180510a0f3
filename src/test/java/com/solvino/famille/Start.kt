package com.solvino.famille

import android.app.Notification
import android.app.job.JobScheduler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, left out of the normal test run: runs the app in Robolectric, its host,
 * against the family server on this machine (-Dport), for -Dseconds, and prints each
 * notification and each activity started.
 */
@RunWith(RobolectricTestRunner::class)
class Start : Family() {
    private fun describe(n: Notification) = with(n.extras) {
        "[${n.channelId}] ${getCharSequence(Notification.EXTRA_TITLE)} — ${getCharSequence(Notification.EXTRA_TEXT)}" +
            (n.actions?.joinToString(", ", " | actions : ") {
                "${it.title} → ${shadowOf(it.actionIntent).savedIntent.component?.shortClassName}"
            } ?: "")
    }

    @Test fun run() {
        println("Site : " + useSite(System.getProperty("port", "8080").toInt()))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Activité : MainActivity")
        val jobs = app.getSystemService(JobScheduler::class.java)
        var shown = emptyList<Notification>()
        var jobRun = 0L
        val end = System.nanoTime() + System.getProperty("seconds", "120").toLong() * 1_000_000_000L
        while (System.nanoTime() < end) {
            if (ListenService.running.not() && shadowOf(app).peekNextStartedService() != null) runStartedService()
            shadowOf(app).nextStartedService
            // The host runs job 7 at each of its periods.
            val job = jobs.getPendingJob(7)
            if (job != null && android.os.SystemClock.elapsedRealtime() - jobRun >= job.intervalMillis) {
                jobRun = android.os.SystemClock.elapsedRealtime()
                Robolectric.buildService(Watchdog::class.java).create().get().onStartJob(null)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val now = notifications()
            now.filter { n -> shown.none { it === n } }.forEach { println("Notification : " + describe(it)) }
            shown.filter { n -> now.none { it === n } }.forEach { println("Retirée : " + describe(it)) }
            shown = now
            shadowOf(app).nextStartedActivity?.let { intent ->
                print("Activité : ${intent.component?.shortClassName ?: intent.action} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
                if (intent.component?.className == CallActivity::class.java.name) {
                    val screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
                    val views = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
                    print(" — " + (0 until views.childCount).joinToString(" / ") { (views.getChildAt(it) as TextView).text })
                }
                println()
            }
        }
        stopAll()
    }
}
