package com.solvino.famille

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.FamilyServer

/** What the tests share: the app's context, pointed at a server on this machine, and the host's part. */
open class Family {
    val app get() = RuntimeEnvironment.getApplication()
    val services = mutableListOf<ServiceController<ListenService>>()

    /** Points the "site" setting at a server on this machine and logs in, as the site would. */
    fun useSite(port: Int): String {
        val site = "http://127.0.0.1:$port"
        App.prefs(app).edit().putString("site", site).commit()
        CookieManager.getInstance().setCookie(site, "session=famille")
        return site
    }

    fun startServer() = FamilyServer(0).also { useSite(it.port()) }

    /** Opens MainActivity, then runs the service that it asked Android to start. */
    fun openApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runStartedService()
        return activity
    }

    fun runStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService ?: return fail("no service started")
        check(intent.component?.className == ListenService::class.java.name)
        services += Robolectric.buildService(ListenService::class.java, intent).create().startCommand(0, 1)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Drives the main looper until the condition holds, for at most ten seconds. */
    fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < end) {
            idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun notification(title: String) =
        notifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /** The call notification; its CallStyle shows the caller's name as title. */
    fun callNotification() = notifications().firstOrNull { it.channelId == "appels" }

    fun stopAll() {
        services.forEach { it.destroy() }
        Ringer.stop(app, null, false)
        idle()
    }
}
