/*
 * Keeps a foreground Android service alive that long-polls the server for incoming calls and
 * shared posts. onStartCommand shows an ongoing notification, enters the foreground and starts one
 * worker thread running loop. Each pass calls the wait endpoint with the saved since cursor and
 * the last ring id. A returned post becomes a notification through showPost. A returned ring
 * starts Ringer and then blocks the loop in watchCall until the call leaves the ring state. The
 * volatile alive flag, cleared in onDestroy, ends both loops.
 */
package com.solvino.famille

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONObject

// Ecoute permanente : maintient une connexion longue vers le serveur et
// declenche la sonnerie des qu'un appel arrive.
class ListenService : Service() {

    /**
     * Written on the main thread and read by the worker, so it is volatile.
     */
    @Volatile private var alive = false
    private var wake: PowerManager.WakeLock? = null
    /**
     * Kept so that repeated start commands do not spawn a second polling thread.
     */
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, 10, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Notification persistante et discrete.
        val notif = NotificationCompat.Builder(this, "ecoute")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Ensemble")
            .setContentText("Prêt à recevoir les appels de la famille")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(open)
            .setShowWhen(false)
            .build()

        // From API 34 a foreground service type must be passed, so the special-use type is given
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notif)
        }
        running = true

        // True when there is no worker yet or the previous one has finished.
        if (worker?.isAlive != true) {
            alive = true
            App.log("ecoute_demarree")
            worker = thread(name = "ensemble-ecoute") { loop() }
        }
        return START_STICKY
    }

    private fun loop() {
        val p = App.prefs(this)
        var backoff = 2000L
        // Stays null until the first ring, then holds that call's id and is sent as skip on every
        // later request.
        var skip: String? = null
        while (alive) {
            // Reread on each pass because it is updated after each successful reply, and it starts
            // at 0 on a first install.
            val since = p.getLong("since", 0L)
            val r = App.request("wait?skip=${skip ?: ""}&since=$since", null, 35000)
            if (r.code == 200) {
                backoff = 2000L
                lastOk = System.currentTimeMillis()
                // An unparsable body gives a null object, so latest falls back to 0, the cursor
                // stays unchanged, and no post or ring is handled.
                val j = try { JSONObject(r.body) } catch (e: Throwable) { null }
                val latest = j?.optLong("latest", 0) ?: 0
                if (latest > 0) p.edit().putLong("since", latest).apply()

                val post = j?.optJSONObject("post")
                if (post != null) {
                    showPost(post)
                }

                val ring = j?.optJSONObject("ring")
                if (ring != null) {
                    val id = ring.getString("id")
                    skip = id
                    App.log("appel_recu", JSONObject().put("call", id))
                    Ringer.start(this, id, ring.optString("name", "Quelqu'un"), ring.optBoolean("meeting", false))
                    // Surveille l'etat de l'appel ou le depassement de duree,
                    // pour couper la sonnerie.
                    watchCall(id)
                }
            } else if (r.code == 401) {
                // Non autorise : on patiente plus longtemps
                sleep(30000); continue
            } else {
                // Doubles on each failure, for example 2000, 4000, 8000, 16000, then capped at
                // 30000 ms. Any 200 reply resets it to 2000.
                sleep(backoff)
                backoff = minOf(backoff * 2, 30000)
            }
        }
    }

    // Previent la famille qu'un poste vient d'etre partage.
    private fun showPost(p: JSONObject) {
        val name = p.optString("name", "Quelqu'un")
        val media = p.optString("media")
        val title = when (media) {
            "video" -> "$name a partagé une vidéo"
            "photo" -> "$name a partagé une photo"
            else -> "$name a écrit un message"
        }
        val open = PendingIntent.getActivity(
            this, 20, MainActivity.openIntent(this, "/"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, "nouveautes")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(p.optString("text").ifEmpty { "Touchez pour voir" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(p.optString("text").ifEmpty { "Touchez pour voir" }))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // The id is 100 plus the low 16 bits of the post id's hash. The same post replaces its
            // earlier notification and never takes the foreground id 1.
            getSystemService(NotificationManager::class.java)
                .notify(100 + (p.optString("id").hashCode() and 0xffff), notif)
        } catch (e: Throwable) {}
    }

    private fun watchCall(id: String) {
        val started = System.currentTimeMillis()
        // Runs on the worker thread, so no wait requests are made while ringing. It also exits if
        // Ringer moves on to another call.
        while (alive && Ringer.current == id) {
            sleep(1500)
            val r = App.request("calls/$id")
            if (r.code == 200) {
                val status = try { JSONObject(r.body).getString("status") } catch (e: Throwable) { "ring" }
                // Since && binds tighter than ||, the flag is true for missed, or for ended while
                // this call is still current.
                if (status != "ring") { Ringer.stop(this, id, status == "missed" || status == "ended" && Ringer.current == id); return }
            } else if (r.code == 404) { Ringer.stop(this, id, false); return }   // appel inconnu => arrete
            // Measured from the start of watchCall and checked after each 1.5 s poll.
            if (System.currentTimeMillis() - started > 60000) {                  // depassement de duree
                Ringer.stop(this, id, true); return
            }
        }
    }

    /**
     * Interrupts are swallowed, so onDestroy only cuts the current pause short, and the loop then
     * sees alive as false.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: Throwable) {} }

    override fun onDestroy() {
        alive = false; running = false
        worker?.interrupt()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var running = false
        /**
         * Wall-clock milliseconds of the last 200 reply from wait, or 0 if there has been none.
         */
        @Volatile var lastOk = 0L

        fun start(c: Context) {
            try {
                // Any failure to start is swallowed, so callers get no signal.
                ContextCompat.startForegroundService(c, Intent(c, ListenService::class.java))
            } catch (e: Throwable) {}
        }
    }
}
