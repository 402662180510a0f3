package com.solvino.famille

import android.app.Notification
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FamilyServer

/** One test for each of the app's jobs, with the family server stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : Family() {
    private lateinit var server: FamilyServer
    private lateinit var site: String

    @Before fun setUp() { server = startServer(); site = "http://127.0.0.1:${server.port()}" }

    @After fun tearDown() { stopAll(); server.stop() }

    private fun savedIntent(pi: PendingIntent?): Intent = shadowOf(pi).savedIntent

    private fun url(activity: MainActivity) =
        shadowOf((activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView).lastLoadedUrl

    @Test fun listenShowsOngoingNotificationAndKeepsCursor() {
        server.addPost("Léa", "photo", "")
        openApp()
        waitFor("cursor") { App.prefs(app).getLong("since", 0).takeIf { it == 1L } }
        val ongoing = shadowOf(services[0].get()).lastForegroundNotification
        assertEquals("ecoute", ongoing.channelId)
        assertTrue(ListenService.running)
    }

    @Test fun sharedPostNotifies() {
        openApp()
        server.addPost("Léa", "photo", "Au parc")
        val n = waitFor("post") { notification("Léa a partagé une photo") }
        assertEquals("nouveautes", n.channelId)
        assertEquals("Au parc", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("/", savedIntent(n.contentIntent).getStringExtra("path"))
    }

    @Test fun incomingCallRingsAndOpensCallScreen() {
        openApp()
        val id = server.placeCall("Mamie", true)
        val n = waitFor("call") { callNotification() }
        assertEquals("Réunion de famille", n.extras.getString(Notification.EXTRA_TEXT))
        val decline = savedIntent(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
        val answer = savedIntent(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java))
        assertEquals(CallActionReceiver::class.java.name, decline.component?.className)
        assertEquals(id, decline.getStringExtra("call"))
        assertEquals(id, answer.getStringExtra("answer"))
        val screen = waitFor("call screen") { shadowOf(app).nextStartedActivity }
        assertEquals(CallActivity::class.java.name, screen.component?.className)
        assertTrue(screen.getBooleanExtra("meeting", false))
    }

    @Test fun missedCallNotifies() {
        openApp()
        val id = server.placeCall("Mamie", false)
        waitFor("call") { callNotification() }
        server.setStatus(id, "missed")
        val n = waitFor("missed call") { notification("Appel manqué de Mamie") }
        assertEquals("manques", n.channelId)
        assertEquals("/?onglet=appeler", savedIntent(n.contentIntent).getStringExtra("path"))
        assertNull(callNotification())
    }

    @Test fun answerStopsRingingAndOpensCall() {
        val id = server.placeCall("Papi", false)
        Ringer.start(app, id, "Papi")
        val n = waitFor("call") { callNotification() }
        val answer = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, savedIntent(answer)).setup().get()
        idle()
        assertNull(Ringer.current)
        assertNull(callNotification())
        assertEquals("$site/?appel=$id", url(activity))
    }

    @Test fun declineStopsRingingAndTellsServer() {
        val id = server.placeCall("Papi", false)
        Ringer.start(app, id, "Papi")
        val n = waitFor("call") { callNotification() }
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        waitFor("declined") { server.status(id).takeIf { it == "declined" } }
        assertNull(Ringer.current)
        assertNull(callNotification())
    }

    @Test fun callScreenShowsCallerAndDeclines() {
        val id = server.placeCall("Tata", false)
        Ringer.start(app, id, "Tata")
        idle()
        val screen = Robolectric.buildActivity(CallActivity::class.java, Ringer.callIntent(app, id, "Tata")).setup().get()
        val views = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals("Tata vous appelle", (views.getChildAt(0) as TextView).text.toString())
        (views.getChildAt(1) as Button).performClick()
        assertEquals("/?appel=$id", shadowOf(app).nextStartedActivity.getStringExtra("path"))
        (views.getChildAt(2) as Button).performClick()
        waitFor("declined") { server.status(id).takeIf { it == "declined" } }
        assertTrue(screen.isFinishing)
    }

    @Test fun watchdogIsScheduledAndRestartsListening() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(app).nextStartedService
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(7)!!
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        Robolectric.buildService(Watchdog::class.java).create().get().onStartJob(null)
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun opensFamilySiteAtPath() {
        val intent = MainActivity.openIntent(app, "/?onglet=appeler")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("$site/?onglet=appeler", url(activity))
    }

    @Test fun journalKeepsEvents() {
        App.log("essai", JSONObject().put("call", "c7"))
        val line = JSONObject(File(app.filesDir, "journal.txt").readLines().last())
        assertEquals("essai", line.getString("evenement"))
        assertEquals("c7", line.getString("call"))
    }
}
