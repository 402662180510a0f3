package com.solvino.famille

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : Family() {
    private var http: HttpServer? = null
    /** What the app asked the scripted server, path and query. */
    private val asked = Collections.synchronizedList(mutableListOf<String>())

    /** A server that answers each request by the script, for replies the stand-in never gives. */
    private fun script(reply: (String) -> Pair<Int, String>) {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                asked += ex.requestURI.toString()
                val (code, body) = reply(ex.requestURI.toString())
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        useSite(http!!.address.port)
        Robolectric.buildService(ListenService::class.java).create().startCommand(0, 1).also { services += it }
    }

    @After fun tearDown() { stopAll(); http?.stop(0) }

    private fun journal() = File(app.filesDir, "journal.txt").takeIf { it.exists() }?.readLines() ?: emptyList()

    @Test fun waitLoopWaitsLongerOn401() {
        script { 401 to "" }
        Thread.sleep(3000)
        assertEquals(1, asked.size)
    }

    @Test fun waitLoopDoublesItsBackOffOnErrors() {
        script { 500 to "" }
        Thread.sleep(5000)
        assertEquals(2, asked.size)
    }

    @Test fun unparsableReplyLeavesTheCursor() {
        App.prefs(app).edit().putLong("since", 5).commit()
        script { 200 to "pas du json" }
        waitFor("requests") { asked.takeIf { it.size > 2 } }
        assertEquals(5L, App.prefs(app).getLong("since", 0))
        assertEquals(emptyList<String>(), asked.toList().filter { !it.endsWith("since=5") })
    }

    private fun ringThen(call: Pair<Int, String>) = script {
        when {
            it.startsWith("/api/calls/x") -> call
            it.contains("skip=&") -> 200 to """{"ring":{"id":"x","name":"Tonton"}}"""
            else -> { Thread.sleep(3000); 200 to "{}" }
        }
    }

    @Test fun unknownCallStopsRingingWithoutMissedCall() {
        ringThen(404 to "{}")
        waitFor("call") { callNotification() }
        waitFor("stop") { true.takeIf { Ringer.current == null } }
        assertNull(callNotification())
        assertNull(notification("Appel manqué de Tonton"))
    }

    @Test fun endedCallIsMissed() {
        ringThen(200 to """{"status":"ended"}""")
        waitFor("missed call") { notification("Appel manqué de Tonton") }
        assertNull(callNotification())
    }

    @Test fun unansweredCallEndsAsMissedAfter55Seconds() {
        Ringer.start(app, "c1", "Mamie")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54))
        assertNotNull(callNotification())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(Ringer.current)
        assertNotNull(notification("Appel manqué de Mamie"))
    }

    @Test fun staleStopLeavesNewerCallRinging() {
        Ringer.start(app, "c2", "Mamie")
        idle()
        Ringer.stop(app, "c1", true)
        idle()
        assertEquals("c2", Ringer.current)
        assertNotNull(callNotification())
        assertNull(notification("Appel manqué de Mamie"))
    }

    @Test fun testCallsAreNeitherLoggedNorMissed() {
        Ringer.start(app, "test-1", "Papi")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        assertNull(Ringer.current)
        assertNull(notification("Appel manqué de Papi"))
        assertEquals(emptyList<String>(), journal().filter { it.contains("test-1") })
    }

    @Test fun soundFallsBackInOrder() {
        val ringtone = Uri.parse("content://media/internal/audio/media/1")
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, ringtone.toString())
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, ringtone), IOException())
        val bundled = Uri.parse("android.resource://${app.packageName}/${R.raw.sonnerie}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bundled), MediaInfo(1000, 0))
        Ringer.start(app, "c3", "Mamie")
        idle()
        assertEquals("sonnerie Ensemble", Ringer.lastSound)
        val logged = JSONObject(journal().last { it.contains("\"sonnerie\"") })
        assertEquals("sonnerie du téléphone: IOException; alarme du système: absente", logged.getString("erreurs"))
    }

    @Test fun watchdogKeepsAPendingJob() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        scheduler.schedule(JobInfo.Builder(7, ComponentName(app, Watchdog::class.java)).setPeriodic(30 * 60 * 1000L).build())
        Watchdog.schedule(app)
        assertEquals(30 * 60 * 1000L, scheduler.getPendingJob(7)!!.intervalMillis)
    }
}
