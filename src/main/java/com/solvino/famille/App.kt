/*
 * The application: creates the four notification channels, and gives the other classes the
 * settings, the local journal and the requests to the family server.
 */
package com.solvino.famille

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("ecoute", "Écoute", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel("nouveautes", "Nouveautés", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("appels", "Appels", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("manques", "Appels manqués", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** A server reply; code -1 means that no reply came. */
    class Reply(val code: Int, val body: String)

    companion object {
        lateinit var instance: App

        fun prefs(c: Context): SharedPreferences =
            c.getSharedPreferences("ensemble", Context.MODE_PRIVATE)

        /** The family site, from the "site" setting, else BuildConfig.SITE. */
        fun site(c: Context): String = prefs(c).getString("site", null) ?: BuildConfig.SITE

        /** Appends one line, time, event and data, to the journal in the app's files. */
        fun log(event: String, data: JSONObject = JSONObject()) {
            runCatching {
                val line = JSONObject(data.toString())
                    .put("t", System.currentTimeMillis()).put("evenement", event)
                synchronized(this) { File(instance.filesDir, "journal.txt").appendText("$line\n") }
            }
        }

        /** Calls <site>/api/<path> with the site's login cookie; a body makes it a POST of JSON. */
        fun request(path: String, body: JSONObject? = null, timeout: Int = 15000): Reply = try {
            val site = site(instance).trimEnd('/')
            val con = URL("$site/api/$path").openConnection() as HttpURLConnection
            con.connectTimeout = timeout
            con.readTimeout = timeout
            CookieManager.getInstance().getCookie(site)?.let { con.setRequestProperty("Cookie", it) }
            if (body != null) {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = con.responseCode
            val text = (if (code < 400) con.inputStream else con.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            con.disconnect()
            Reply(code, text)
        } catch (e: Exception) {
            Reply(-1, e.toString())
        }
    }
}
