/*
 * Rings for an incoming call and tears the ringing down again. start records the call id under a
 * lock, then, on the main looper, clears any earlier ringing, holds a partial wake lock, posts the
 * call notification, plays a looping tone on the alarm stream, vibrates, tries to open the call
 * screen and arms a 55-second timer that ends the call as missed. stop clears the shared call
 * state under the same lock, posts the teardown to the main looper and writes the log entry. The
 * player, vibrator, wake lock, timer and saved volume are changed only inside these posted blocks,
 * so the blocks run in the order they were posted. Call ids starting with "test-" are left out of
 * the log and the missed-call notification.
 */
package com.solvino.famille

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import org.json.JSONObject

/**
 * Sonnerie, vibration et notification plein écran des appels entrants.
 * On mémorise le nom de l'appel en cours pour limiter le journal
 * sonnerie_arretee à l'appareil qui sonnait réellement.
 */
object Ringer {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wake: PowerManager.WakeLock? = null
    private var timeout: Runnable? = null
    /**
     * Runs all sound, vibration and notification work in posting order.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Id of the call that is ringing now, or null when nothing rings; posted blocks compare it
     * with their own call to notice a hang-up or a newer call.
     */
    @Volatile var current: String? = null
    @Volatile var currentName: String? = null
    @Volatile var currentMeeting = false
    private const val NOTIF_CALL = 42
    private const val NOTIF_MISSED = 43

    /**
     * Label of the tone picked by the last startSound, or "aucune" if every candidate failed.
     */
    @Volatile var lastSound = "pas encore testée"
    /**
     * -1 means there is no volume to restore; otherwise it holds the alarm volume from before
     * startSound raised it.
     */
    private var savedVolume = -1

    fun start(ctx: Context, call: String, name: String, meeting: Boolean = false) {
        val c = ctx.applicationContext
        synchronized(this) {
            // A repeated start for the same id returns here, so duplicate pushes do not restart
            // the ringing.
            if (current == call) return // appel déjà en cours
            current = call
            currentName = name
            currentMeeting = meeting
        }
        main.post {
            // If stop or a newer start ran before this block, current no longer matches and
            // nothing rings.
            if (current != call) return@post // raccroché entre-temps
            // Releases a previous call's player, vibrator and wake lock and restores its volume
            // before new ones are created.
            stopSound(c)

            // Processeur maintenu éveillé pendant la sonnerie.
            wake = (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ensemble:sonnerie"
                ).apply { acquire(65_000L) }

            val nm = c.getSystemService(NotificationManager::class.java)
            // The CallStyle notification is tried first; if building or posting it throws, a plain
            // version with text actions is posted instead.
            runCatching { nm.notify(NOTIF_CALL, notification(c, call, name, true)) }
                .onFailure { runCatching { nm.notify(NOTIF_CALL, notification(c, call, name, false)) } }

            startSound(c)
            startVibration(c)
            // Tentative de lancer l'écran d'appel directement (souvent bloquée
            // par Android quand l'appli est en arrière-plan — la notification
            // plein écran est alors la voie de repli).
            runCatching { c.startActivity(callIntent(c, call, name)) }

            // Sonnerie limitée (appel manqué), puis nettoyage.
            timeout?.let(main::removeCallbacks)
            // The id check stops an older call's timer from ending a newer call. The wake lock's
            // 65 s covers this 55 s ring with 10 s to spare, and the notification removes itself
            // after 60 s.
            val r = Runnable { if (current == call) stop(c, call, missed = true) }
            timeout = r
            main.postDelayed(r, 55_000)
        }
    }

    /**
     * A null call stops whatever is ringing; a non-null id only stops the ringing if it matches
     * current or if nothing is ringing.
     */
    fun stop(ctx: Context, call: String?, missed: Boolean) {
        val c = ctx.applicationContext
        // Capturés sur le thread appelant, AVANT d'effacer l'état.
        val savedName: String?
        val savedCall: String?
        synchronized(this) {
            // Un "raccroché" obsolète (autre appel déjà entrant) ne doit pas
            // arrêter la sonnerie de l'appel courant.
            if (call != null && current != null && current != call) return
            // Copied before clearing so the posted block and the log still know which call ended.
            savedName = currentName
            savedCall = current
            current = null
            currentName = null
        }
        // Arrêt local de la sonnerie, du vibreur, de la notification et du
        // wake lock, sur le thread principal (comme start).
        main.post {
            // A start that ran after this stop has set current again, so the teardown is skipped
            // and the new call keeps ringing, with its own timer.
            if (current != null) return@post // un nouvel appel a démarré entre-temps
            timeout?.let(main::removeCallbacks)
            timeout = null
            stopSound(c)
            runCatching { c.getSystemService(NotificationManager::class.java).cancel(NOTIF_CALL) }
            // A missed-call notification needs a missed stop, a known name and a non-test id.
            if (missed && savedCall != null && savedName != null && !savedCall.startsWith("test-")) {
                showMissed(c, savedName)
            }
        }
        // Journal local, hors appels de test.
        if (savedCall != null && !savedCall.startsWith("test-")) {
            // Runs on the calling thread straight away, so it can be written before the posted
            // teardown runs.
            App.log("sonnerie_arretee", JSONObject().put("call", savedCall).put("manque", missed))
        }
    }

    private fun notification(c: Context, call: String, name: String, style: Boolean): Notification {
        // Request codes 1, 2 and 3 keep the screen, answer and decline PendingIntents apart.
        // FLAG_UPDATE_CURRENT puts the latest call's extras into them.
        val screen = PendingIntent.getActivity(c, 1, callIntent(c, call, name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val answer = PendingIntent.getActivity(c, 2, MainActivity.answerIntent(c, call),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val decline = PendingIntent.getBroadcast(
            c, 3, Intent(c, CallActionReceiver::class.java).putExtra("call", call),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For caller Mamie in a meeting, the title reads "Mamie vous invite à la réunion de
        // famille". The title and the call intent take the meeting flag from currentMeeting, not
        // from a parameter.
        val b = NotificationCompat.Builder(c, "appels")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("$name${if (currentMeeting) " vous invite à la réunion de famille" else " vous appelle"}")
            .setContentText(if (currentMeeting) "Réunion de famille" else "Appel vidéo")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(screen, true)
            .setContentIntent(screen)
            .setTimeoutAfter(60_000)
        if (style) {
            // Style d'appel AndroidX (boutons Refuser / Décrocher).
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(
                Person.Builder().setName(name).setImportant(true).build(), decline, answer))
        } else {
            // Repli : actions texte simples, sans icône.
            b.addAction(0, "Refuser", decline)
            // Icon 0 means these plain actions have no icon.
            b.addAction(0, "Décrocher", answer)
        }
        return b.build()
    }

    private fun startSound(c: Context) {
        // Le journal mémorise la sonnerie retenue et pourquoi les autres
        // ont été rejetées.
        val manager = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        val currentVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM)
        // Example: with max 15 the threshold is 10.5. A volume of 10 is saved and raised to (15 ×
        // 0.85).toInt() = 12. With max 1 the raised value would be 0, and coerceAtLeast lifts it
        // to 1.
        if (currentVolume < maxVolume * 0.7) {
            savedVolume = currentVolume
            runCatching {
                manager.setStreamVolume(AudioManager.STREAM_ALARM,
                    (maxVolume * 0.85).toInt().coerceAtLeast(1), 0)
            }
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val phoneRingtone = runCatching {
            RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE)
        }
        val alarmTone = runCatching {
            RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_ALARM)
        }
        // Tried in order: phone ringtone, system alarm, then the bundled resource. The first one
        // that prepares and starts wins.
        val candidates = listOf(
            phoneRingtone.getOrNull() to "sonnerie du téléphone",
            alarmTone.getOrNull() to "alarme du système",
            Uri.parse("android.resource://${c.packageName}/${R.raw.sonnerie}") to "sonnerie Ensemble"
        )
        val errors = mutableListOf<String>()
        for ((uri, label) in candidates) {
            if (uri == null) {
                errors += "$label: absente"
                continue
            }
            // A fresh player per candidate. A failed one is released before the next candidate is
            // tried.
            val candidate = MediaPlayer()
            val prepared = runCatching {
                candidate.setAudioAttributes(attributes)
                candidate.setDataSource(c, uri)
                candidate.isLooping = true
                candidate.prepare()
                candidate.start()
            }
            if (prepared.isFailure) {
                // Records the exception's class name, for example "alarme du système:
                // IOException".
                errors += "$label: ${prepared.exceptionOrNull()?.javaClass?.simpleName ?: "erreur"}"
                runCatching { candidate.release() }
                continue
            }
            player = candidate
            lastSound = label
            break
        }
        // player is still null here only if every candidate failed, because stopSound cleared it
        // earlier in the same start block.
        if (player == null) lastSound = "aucune"
        // Logs the volume after any change, together with its maximum.
        App.log("sonnerie", JSONObject()
            .put("son", lastSound)
            .put("erreurs", errors.joinToString("; "))
            .put("volume_alarme", manager.getStreamVolume(AudioManager.STREAM_ALARM))
            .put("max", maxVolume))
    }

    private fun startVibration(c: Context) {
        // VibratorManager exists from API 31 (S); older versions use the deprecated Vibrator
        // service.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else @Suppress("DEPRECATION") c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 900, 500, 900, 1400), 0),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        )
    }

    /**
     * Each resource is checked for null and then cleared, so a second call does nothing.
     */
    private fun stopSound(c: Context) {
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
        vibrator?.cancel()
        vibrator = null
        // Restores the volume only when startSound changed it, then marks that nothing is saved.
        if (savedVolume >= 0) {
            runCatching {
                (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
            }
            savedVolume = -1
        }
        wake?.let { runCatching { if (it.isHeld) it.release() } }
        wake = null
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context. The meeting
     * flag is read when the intent is built.
     */
    fun callIntent(c: Context, call: String, name: String) =
        Intent(c, CallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("call", call)
            .putExtra("name", name)
            .putExtra("meeting", currentMeeting)

    fun showMissed(c: Context, name: String) {
        // Request code 4 keeps this PendingIntent apart from the three call ones.
        val open = PendingIntent.getActivity(c, 4, MainActivity.openIntent(c, "/?onglet=appeler"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(c, "manques")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Appel manqué de $name")
            .setContentText("Touchez pour rappeler")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .build()
        // The fixed id means a later missed call replaces the previous notification instead of
        // adding another one.
        runCatching { c.getSystemService(NotificationManager::class.java).notify(NOTIF_MISSED, notification) }
    }
}
