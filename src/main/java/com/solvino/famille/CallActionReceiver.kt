/*
 * Refuser: stops the ringing and tells the family server that the call was declined.
 */
package com.solvino.famille

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread
import org.json.JSONObject

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val call = intent.getStringExtra("call") ?: return
        Ringer.stop(c, call, false)
        val pending = goAsync()
        thread {
            App.request("calls/$call/decline", JSONObject())
            pending.finish()
        }
    }
}
