/*
 * The launcher: shows the family site in a WebView, at the path an intent gives, and starts the
 * listening service and its watchdog.
 */
package com.solvino.famille

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        ListenService.start(this)
        Watchdog.schedule(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    private fun show(i: Intent) {
        // Décrocher: the ringing stops before the call opens in the site.
        i.getStringExtra("answer")?.let { Ringer.stop(this, it, false) }
        web.loadUrl(App.site(this).trimEnd('/') + (i.getStringExtra("path") ?: "/"))
    }

    companion object {
        fun openIntent(c: Context, path: String) =
            Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("path", path)

        fun answerIntent(c: Context, call: String) =
            openIntent(c, "/?appel=$call").putExtra("answer", call)
    }
}
