/*
 * Tests the settings screen. setUp wipes prefs, installs one labelled app for the split-tunnel
 * list, saves a session, launches MainActivity and waits for the settings title. Each test taps
 * controls by their text, then reads AppPrefs back or checks the palette, the layout direction or
 * the VPN state. The logout test starts the VPN service directly first, so it can check that
 * logout stops it.
 */
package com.galmedor.customer

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.LayoutDirection
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.SplitTunnelMode
import com.galmedor.customer.data.ThemeMode
import com.galmedor.customer.ui.theme.DarkPalette
import com.galmedor.customer.ui.theme.GalmeDorPaletteHolder
import com.galmedor.customer.vpn.GalmeDorVpnService
import com.galmedor.customer.vpn.GalmeDorVpnService.VpnState
import com.galmedor.phone.ShadowVpnBuilder
import com.galmedor.phone.deliverStartedServices
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
class SettingsTest {
    /**
     * An empty rule: setUp launches the activity itself, after the session is saved.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        freshApp()
        // nonLocalizedLabel gives the package a label without resources. The app picker shows that
        // label, and the split-tunnel test taps it.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Example Browser" }
        })
        loggedIn("ali", "123456")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shows(str(R.string.settings_title))
    }

    private fun shows(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the node into view before clicking, then waits for idle so the tap's effects land
     * before the next check.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { rule.waitForIdle() }

    @Test
    fun themeCyclesAndRecolours() {
        // The theme button shows the current mode and steps through the modes: system, then light,
        // then dark.
        tap(str(R.string.theme_system))
        shows(str(R.string.theme_light))
        tap(str(R.string.theme_light))
        shows(str(R.string.theme_dark))
        assertEquals(ThemeMode.DARK, runBlocking { AppPrefs.getThemeMode(context) })
        // Choosing dark also swaps the holder's palette, which the colour getters read.
        assertEquals(DarkPalette, GalmeDorPaletteHolder.current)
    }

    @Test
    fun languageSwitchesToEnglishLeftToRight() {
        // Tapping the language button that shows Persian switches the app to English.
        tap(str(R.string.settings_language_fa))
        // The title is looked up in English, because the activity's resources now use that locale.
        shows(str(R.string.settings_title, language = "en"))
        scenario.onActivity { assertEquals(LayoutDirection.LTR, it.resources.configuration.layoutDirection) }
        assertEquals("en", runBlocking { AppPrefs.getLanguage(context) })
    }

    @Test
    fun killSwitchTurnsOff() {
        // Takes the only toggleable node as the kill switch; onNode fails if more than one node
        // matches.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // A fresh install has the kill switch on, so one tap turns it off. The test polls until
        // the pref reads false.
        rule.waitUntil(5_000) { !runBlocking { AppPrefs.getKillSwitch(context) } }
    }

    @Test
    fun splitTunnelKeepsTheModeAndChosenApps() {
        // Choosing allow-only mode reveals the app picker.
        tap(str(R.string.split_tunnel_allow))
        shows(str(R.string.settings_select_apps))
        tap("Example Browser")
        // Polls until the saved set holds just the tapped package.
        rule.waitUntil(5_000) { runBlocking { AppPrefs.getSplitTunnelApps(context) } == setOf("org.example.browser") }
        assertEquals(SplitTunnelMode.ALLOW_ONLY, runBlocking { AppPrefs.getSplitTunnelMode(context) })
    }

    @Test
    fun logoutStopsTheVpnClearsTheSessionAndShowsLogin() {
        // Connects through the service directly rather than through the UI.
        GalmeDorVpnService.start(context, server.subUrl("ali-main"))
        deliverStartedServices()
        eventually(what = "CONNECTED") { GalmeDorVpnService.state.value == VpnState.CONNECTED }
        tap(str(R.string.action_logout))
        shows(str(R.string.action_login))
        // Logout's stop request reaches the service only when started services are delivered, so
        // the state is checked after delivery.
        deliverStartedServices()
        assertEquals(VpnState.DISCONNECTED, GalmeDorVpnService.state.value)
        assertNull(runBlocking { AppPrefs.getSessionToken(context) })
        // Logout drops the cached account JSON as well as the token.
        assertNull(runBlocking { AppPrefs.getLastAccountJson(context) })
    }
}
