/*
 * Chooses at launch between the login screen and the home screen from the session token saved in
 * AppPrefs, after applying the saved language to the activity's context. A successful login saves
 * the token, switches to the home screen and then registers the device's push token. Logging out
 * sets the token back to null, which shows the login screen again.
 */
package com.galmedor.customer

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.ui.HomeScreen
import com.galmedor.customer.ui.LoginScreen
import com.galmedor.customer.ui.fetchPushToken
import com.galmedor.customer.ui.registerFcmToken
import com.galmedor.customer.ui.theme.GalmeDorTheme
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The launcher: the login screen, or the home screen while a session is saved. */
class MainActivity : ComponentActivity() {

    /** Applies the saved language ("fa" is right to left) before any resource is read. */
    override fun attachBaseContext(newBase: Context) {
        // Locale.setDefault also changes the process default, so later formatting follows the
        // chosen language as well as the resources.
        val locale = Locale(AppPrefs.getLanguageBlocking(newBase))
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runBlocking reads the token once, before the first frame, so the right screen shows
        // immediately with no loading state.
        val savedToken = runBlocking { AppPrefs.getSessionToken(this@MainActivity) }
        setContent {
            GalmeDorTheme {
                var token by rememberSaveable { mutableStateOf(savedToken) }
                val scope = rememberCoroutineScope()
                // Copied to a local val so the null check smart-casts; a delegated var cannot be
                // smart-cast.
                val session = token
                if (session == null) {
                    LoginScreen(onLoginSuccess = { newToken ->
                        scope.launch {
                            // Saved before switching screens, because the home screen's
                            // stillLoggedIn check compares against the stored token.
                            AppPrefs.saveSessionToken(this@MainActivity, newToken)
                            token = newToken
                            registerFcmToken(newToken, fetchPushToken())
                        }
                    })
                } else {
                    HomeScreen(token = session, onLoggedOut = { token = null })
                }
            }
        }
    }
}
