package com.galmedor.customer.ui

import com.galmedor.customer.api.ApiClient

// Failures, including a missing FCM token, are ignored
internal suspend fun registerFcmToken(token: String, fcmToken: String?) {
    // A null fcmToken throws inside runCatching, so no request is made.
    runCatching { ApiClient.registerDeviceToken(token, fcmToken!!) }
}
