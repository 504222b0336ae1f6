package com.galmedor.customer

import android.content.Context
import android.net.TrafficStats
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.dataStore
import com.galmedor.customer.vpn.GalmeDorVpnService
import com.galmedor.phone.deliverStartedServices
import com.galmedor.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** One stand-in server for the whole run, the app pointed at it. */
val server: StandInServer by lazy { StandInServer().start().useForApp() }

val context: Context get() = ApplicationProvider.getApplicationContext()

/** A string as the app shows it in a language, Persian (the default) unless told. */
fun str(id: Int, vararg args: Any, language: String = "fa"): String {
    val config = android.content.res.Configuration(context.resources.configuration).apply { setLocale(java.util.Locale(language)) }
    return context.createConfigurationContext(config).getString(id, *args)
}

/** A fresh install: no saved settings or session, the VPN down. */
fun freshApp() {
    server.useForApp()
    runBlocking { context.dataStore.edit { it.clear() } }
    if (GalmeDorVpnService.state.value != GalmeDorVpnService.VpnState.DISCONNECTED) {
        GalmeDorVpnService.stop(context)
        deliverStartedServices()
    }
    GalmeDorVpnService._state.value = GalmeDorVpnService.VpnState.DISCONNECTED
}

/** Logs in at the backend and saves the session, as a past login would have. */
fun loggedIn(user: String, pin: String): String = runBlocking {
    val token = (com.galmedor.customer.api.ApiClient.login(user, pin) as com.galmedor.customer.api.LoginResult.Success).token
    AppPrefs.saveSessionToken(context, token)
    token
}

/** Waits for work on other threads, running the main looper meanwhile. */
fun eventually(timeoutMs: Long = 15_000, what: String = "condition", check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** TrafficStats with per-UID counters a test sets (Robolectric's answers UNSUPPORTED). */
@Implements(TrafficStats::class)
class UidTrafficShadow {
    companion object {
        @Volatile var tx = 0L
        @Volatile var rx = 0L

        @JvmStatic @Implementation
        fun getUidTxBytes(uid: Int): Long = tx

        @JvmStatic @Implementation
        fun getUidRxBytes(uid: Int): Long = rx
    }
}
