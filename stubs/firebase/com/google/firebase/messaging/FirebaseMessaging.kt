// Stand-in for Firebase Messaging (Google's push service, not served by Maven Central), with only
// what the app calls: one push token per install, here one per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "fcm-" + UUID.randomUUID()

    val token: Task<String> get() = Task.forResult(installToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
