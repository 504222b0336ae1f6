/*
 * Robolectric UI tests of the home screen. Each test saves a real session from the test backend,
 * launches MainActivity, and waits for text to appear in the semantics tree. The VPN permission
 * dialog is answered by feeding an activity result back to the activity. fetchAccount and
 * loadServers are also called directly, to check their error strings and when a cached config is
 * reused. setUp clears prefs and the session and brings the VPN down before every test, and
 * ShadowVpnBuilder lets the service build a tunnel inside the test.
 */
package com.galmedor.customer

import android.app.Activity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.LAST_CONFIG_TIME_KEY
import com.galmedor.customer.data.dataStore
import com.galmedor.customer.ui.fetchAccount
import com.galmedor.customer.ui.loadServers
import com.galmedor.customer.vpn.GalmeDorVpnService
import com.galmedor.customer.vpn.GalmeDorVpnService.VpnState
import com.galmedor.customer.vpn.PingResult
import com.galmedor.customer.vpn.ServerEntry
import com.galmedor.phone.ShadowVpnBuilder
import com.galmedor.phone.deliverStartedServices
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
class HomeScreenTest {
    /**
     * An empty rule starts no activity, so each test can save a session first and then launch
     * MainActivity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = freshApp()

    /**
     * Polls for up to 15 s until some node's text contains the string, so values embedded in
     * longer labels still match. waitUntil throws when the time runs out.
     */
    private fun shows(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Saves a token the backend really issued before the launch, so the activity starts with a
     * session already stored.
     */
    private fun launchLoggedIn(user: String = "ali", pin: String = "123456"): ActivityScenario<MainActivity> {
        loggedIn(user, pin)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun aSavedSessionOpensTheAccountUsageAndPingedServers() {
        launchLoggedIn()
        shows("ali")
        // The number is formatted with a Persian Locale, as the screen does, so 45.0 becomes one
        // decimal in that locale's digits before it goes into the label.
        shows(str(R.string.label_gb_remaining, String.format(java.util.Locale("fa"), "%.1f", 45.0)))
        shows(str(R.string.label_gb_total, String.format(java.util.Locale("fa"), "%.1f", 50.0)))
        // The expiry timestamp is formatted as yyyy-MM-dd in the fa locale, matching how the label
        // renders the date.
        shows(str(R.string.label_expires, SimpleDateFormat("yyyy-MM-dd", java.util.Locale("fa")).format(Date(1893456000_000L))))
        shows("Finland 1")
        // One server's ping fails. The next wait counts the delays the other three show.
        shows(str(R.string.label_ping_failed))
        // The count must be exactly three, not at least three: a fourth " ms" node would mean the
        // failed server also showed a delay.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(" ms", substring = true)).fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun theCachedAccountShowsWhileTheBackendIsAway() {
        runBlocking {
            // Seeds the last account and usage JSON as if from an earlier run. A usage total of 0
            // is what the screen then shows as unlimited data.
            AppPrefs.saveLastAccountJson(context, """{"username":"cached-ali","subUrl":"x"}""")
            AppPrefs.saveLastUsageJson(context, """{"upload":0,"download":0,"total":0,"expire":0}""")
        }
        loggedIn("ali", "123456")
        // Points the API at loopback port 1, where nothing is expected to listen. Backend calls
        // then fail, and the screen shows the cached values alongside the fetch error.
        System.setProperty("galmedor.api", "http://127.0.0.1:1/api")
        ActivityScenario.launch(MainActivity::class.java)
        shows("cached-ali")
        shows(str(R.string.label_unlimited_data))
        shows(str(R.string.error_fetch_subscription))
    }

    /**
     * Taps connect, then answers the consent request the activity started for a result with the
     * given code, as the system dialog would.
     */
    private fun tapConnect(scenario: ActivityScenario<MainActivity>, result: Int) {
        shows("Germany 1")
        rule.onNodeWithText(str(R.string.status_tap_to_connect)).performClick()
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(asked.intent, result, null)
        }
        // waitForIdle lets the result callback run before the started services are delivered.
        rule.waitForIdle()
        deliverStartedServices()
    }

    @Test
    fun connectsOnceAllowedShowsTheConnectionAndDisconnects() {
        val scenario = launchLoggedIn()
        tapConnect(scenario, Activity.RESULT_OK)
        shows(str(R.string.status_connected_to, "Germany 1"))
        shows("127.0.0.1")
        shows("Frankfurt")
        // Tapping the connected status label again disconnects.
        rule.onNodeWithText(str(R.string.status_connected_to, "Germany 1")).performClick()
        rule.waitForIdle()
        deliverStartedServices()
        // Checked right after delivery with no wait, so the stop must take effect during delivery.
        assertEquals(VpnState.DISCONNECTED, GalmeDorVpnService.state.value)
        shows(str(R.string.status_tap_to_connect))
    }

    @Test
    fun aRefusedPermissionIsToldAndAFailedConnectShowsItsError() {
        val scenario = launchLoggedIn("nima", "975310")
        shows(str(R.string.label_my_subscription))
        rule.onNodeWithText(str(R.string.status_tap_to_connect)).performClick()
        // RESULT_CANCELED answers the consent request as refused. The app responds with a toast
        // and starts no service.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        rule.waitForIdle()
        assertEquals(str(R.string.toast_vpn_permission_denied), ShadowToast.getTextOfLatestToast())

        // nima's subscription has no servers: the service fails and the screen says why.
        GalmeDorVpnService.start(context, server.subUrl("empty-sub"))
        deliverStartedServices()
        // Formatting the message with an empty argument gives the toast's fixed prefix, so
        // startsWith matches whatever error detail follows it.
        eventually(what = "the connect error") { ShadowToast.getTextOfLatestToast().startsWith(str(R.string.toast_vpn_connect_failed, "")) }
    }

    @Test
    fun accountErrorsSayWhetherTheFetchFailedOrThereIsNoSubscription() = runBlocking {
        val error = mutableStateOf<String?>(null)
        // The two messages are passed as plain strings, so the test can tell which branch wrote
        // error without resource lookups.
        fun fetch(token: String) = runBlocking { fetchAccount(context, token, mutableStateOf(null), error, "failed", "none") }
        // A valid token for an account with no subscription returns null and sets the
        // no-subscription message. A bad token also returns null but sets the fetch-failed one.
        assertNull(fetch(loggedIn("sara", "246810")))
        assertEquals("none", error.value)
        assertNull(fetch("not-a-token"))
        assertEquals("failed", error.value)
    }

    /**
     * Calls loadServers with throwaway state holders and returns the raw names it left in the
     * servers state.
     */
    private fun load(subscription: Subscription, useCache: Boolean, token: String): List<String> = runBlocking {
        val servers = mutableStateOf<List<ServerEntry>>(emptyList())
        val pings = mutableStateOf<Map<String, PingResult>>(emptyMap())
        loadServers(context, this, "%s", token, servers, mutableStateOf(""), pings, mutableStateOf<Job?>(null),
            mutableStateOf(subscription), mutableStateOf(false), subscription, useCache)
        servers.value.map { it.rawName }
    }

    @Test
    fun cachedConfigIsReusedOnlyForTheSameFreshSubscription() {
        val token = loggedIn("ali", "123456")
        val ali = Subscription("ali", server.subUrl("ali-main"))
        val fromServer = listOf("Germany 1", "Netherlands 1", "Turkey 1", "Finland 1")
        // A cached config saved for this subscription URL, holding one server, is what loadServers
        // uses when useCache is true.
        runBlocking { AppPrefs.saveLastConfigText(context, "trojan://p@nl1.galmedor.test:24432#Cached", ali.subUrl) }
        assertEquals(listOf("Cached"), load(ali, useCache = true, token))
        // With useCache false the cache is ignored and the four servers come from the backend.
        assertEquals(fromServer, load(ali, useCache = false, token))
        // Same text saved under a different subscription URL: it no longer matches, so the servers
        // are fetched.
        runBlocking { AppPrefs.saveLastConfigText(context, "trojan://p@nl1.galmedor.test:24432#Cached", "http://other/sub") }
        assertEquals(fromServer, load(ali, useCache = true, token))
        runBlocking {
            AppPrefs.saveLastConfigText(context, "trojan://p@nl1.galmedor.test:24432#Cached", ali.subUrl)
            // Backdating the save time by 31 minutes puts it past the age loadServers accepts. The
            // config is then fetched even with the same URL and useCache true.
            context.dataStore.edit { it[LAST_CONFIG_TIME_KEY] = System.currentTimeMillis() - 31 * 60 * 1000L }
        }
        assertEquals(fromServer, load(ali, useCache = true, token))
    }
}
