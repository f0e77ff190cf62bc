// Stand-in for Firebase Cloud Messaging, which can't be had here: not part of the app.
// It hands out one push token per install (kept in the app's preferences); no messages are delivered.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    /** This install's token, made on first use. */
    val token: Task<String>
        get() {
            val sp = context.getSharedPreferences("firebase.messaging.stand-in", Context.MODE_PRIVATE)
            val t = sp.getString("token", null) ?: UUID.randomUUID().toString().also { sp.edit().putString("token", it).apply() }
            return Tasks.forResult(t)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(ActivityThread.currentApplication())
    }
}
