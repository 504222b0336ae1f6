/*
 * Tests the login screen in two ways. UI tests type into fields found by their label and wait for
 * the screen to react. The login and forgot helpers call the LoginSubmit and ForgotPasswordSend
 * handlers directly, passing plain-string messages, and return the error those handlers set.
 * Answers such as wrong PIN, lock, not found and rate limit come from the shared test backend.
 * Pointing the API at a dead port checks the network message.
 */
package com.galmedor.customer

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.ui.ForgotPasswordSend
import com.galmedor.customer.ui.LoginSubmit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    /**
     * Launches MainActivity for each test, so text() can read strings through the activity's own
     * resources.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = freshApp()

    /**
     * Reads strings through the activity, so they come in the activity's current language.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun shows(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun logsInAndKeepsTheSession() {
        rule.onNodeWithText(text(R.string.label_username)).performTextInput("ali")
        rule.onNodeWithText(text(R.string.label_pin)).performTextInput("123456")
        rule.onNodeWithText(text(R.string.action_login)).performClick()
        shows(text(R.string.label_my_subscription))
        assertNotNull(runBlocking { AppPrefs.getSessionToken(context) })
        // Push registration: the device's token reached the backend for this user.
        rule.waitUntil(15_000) { server.deviceTokens("ali").isNotEmpty() }
    }

    @Test
    fun forgotPinIsSent() {
        rule.onNodeWithText(text(R.string.action_forgot_password)).performClick()
        // The dialog's username field shares its label with the login form's. onLast picks the
        // dialog's field, which comes last in the tree.
        rule.onAllNodesWithText(text(R.string.label_username)).onLast().performTextInput("reza")
        rule.onNodeWithText(text(R.string.action_send)).performClick()
        shows(text(R.string.toast_pin_sent))
    }

    @Test
    fun supportLinkOpensTheBrowser() {
        rule.onNodeWithText(text(R.string.support_contact_link)).performClick()
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://t.me/example_helpdesk", started.dataString)
    }

    @Test
    fun loginFormNeedsAUsernameAndSixDigits() {
        rule.onNodeWithText(text(R.string.label_username)).performTextInput("ali")
        // Five digits is one short of the six the form needs, so login shows the fill-all error
        // instead of calling the backend.
        rule.onNodeWithText(text(R.string.label_pin)).performTextInput("12345")
        rule.onNodeWithText(text(R.string.action_login)).performClick()
        shows(text(R.string.error_fill_all))
    }

    private fun login(user: String, pin: String): String? {
        val error = mutableStateOf<String?>(null)
        // LoginSubmit builds an action that the trailing () invokes inside runBlocking. The
        // "locked %d" template lets the test compute the expected lock text itself.
        runBlocking { LoginSubmit({}, "locked %d", "network", mutableStateOf(user), mutableStateOf(pin), error, mutableStateOf(true))() }
        return error.value
    }

    @Test
    fun loginAnswersWrongPinLockAndNetworkError() {
        assertTrue(login("mina", "000000")!!.contains("۲"))
        login("mina", "000001")
        // The third wrong PIN locks for 45 s: under a minute still shows 1.
        assertEquals("locked %d".format(1), login("mina", "000002"))
        assertEquals("locked %d".format(1), login("mina", "135790"))
        System.setProperty("galmedor.api", "http://127.0.0.1:1/api")
        // With the API on a dead port the call fails, and the handler sets the network message
        // rather than a login error.
        assertEquals("network", login("ali", "123456"))
    }

    private fun forgot(user: String): String? {
        val error = mutableStateOf<String?>(null)
        runBlocking { ForgotPasswordSend("not found", "send failed", "network", mutableStateOf(user), mutableStateOf(false), error, mutableStateOf(true))() }
        return error.value
    }

    @Test
    fun forgotPinAnswersNotFoundRateLimitAndSendFailure() {
        // The calls run in order: an unknown user, then a user whose send fails, then the same
        // user again, whose answer carries the rate-limit text that the substring check matches.
        assertEquals("not found", forgot("nobody"))
        assertEquals("send failed", forgot("sara"))
        assertTrue(forgot("sara")!!.contains("ثانیه"))
        System.setProperty("galmedor.api", "http://127.0.0.1:1/api")
        assertEquals("network", forgot("ali"))
    }
}
