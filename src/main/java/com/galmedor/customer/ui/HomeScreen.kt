/*
 * Builds the signed-in screen from four cards: account and usage, the connection with its status
 * and traffic, the server list with ping times, and settings with logout. Its data lives in
 * remembered MutableState holders. It passes those holders to loader functions such as
 * fetchAccount and loadServers, which write into them from coroutines, and recomposition redraws
 * the cards. For each token it shows cached account and usage first, then asks the backend, then
 * loads the servers. VPN state, traffic stats and the connected name come from GalmeDorVpnService
 * flows. The connect button asks Android for VPN consent before starting the service.
 */
package com.galmedor.customer.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.galmedor.customer.R
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.api.UsageInfo
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.SplitTunnelMode
import com.galmedor.customer.data.ThemeMode
import com.galmedor.customer.ui.theme.accent
import com.galmedor.customer.ui.theme.accentDeep
import com.galmedor.customer.ui.theme.accentSoft
import com.galmedor.customer.ui.theme.danger
import com.galmedor.customer.ui.theme.textPrimary
import com.galmedor.customer.ui.theme.textSecondary
import com.galmedor.customer.vpn.GalmeDorVpnService
import com.galmedor.customer.vpn.PingResult
import com.galmedor.customer.vpn.ServerEntry
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** After login: the account and its usage, the servers with their ping, the connection, the settings. */
@Composable
fun HomeScreen(token: String, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These use plain remember, not rememberSaveable, so they start empty whenever the composition
    // is rebuilt and are refilled by the effect below.
    val account = remember { mutableStateOf<Subscription?>(null) }
    val accountError = remember { mutableStateOf<String?>(null) }
    val usage = remember { mutableStateOf<UsageInfo?>(null) }
    val servers = remember { mutableStateOf<List<ServerEntry>>(emptyList()) }
    // An empty string means no server error; loadServers resets it to empty after a good load.
    val serversError = remember { mutableStateOf("") }
    val pingResults = remember { mutableStateOf<Map<String, PingResult>>(emptyMap()) }
    // Holds the running ping coroutine so that a reload or a re-test can cancel it before starting
    // another.
    val pingJob = remember { mutableStateOf<Job?>(null) }
    val pinging = remember { mutableStateOf(false) }
    // The identity key of the picked server: null until the user taps one or a saved preferred tag
    // is restored.
    val selectedKey = remember { mutableStateOf<String?>(null) }

    // Resolved here in composition because the loaders run in coroutines, where the composable
    // stringResource cannot be called.
    val fetchFailedMsg = stringResource(R.string.error_fetch_subscription)
    val noSubscriptionMsg = stringResource(R.string.error_no_active_subscription)
    val serversLoadFailedFmt = stringResource(R.string.toast_servers_load_failed)
    val permissionDeniedMsg = stringResource(R.string.toast_vpn_permission_denied)
    val connectFailedFmt = stringResource(R.string.toast_vpn_connect_failed)

    // collectAsState with no initial value is defined only for StateFlow, so each value starts at
    // the service's current one and recomposes on every change.
    val state by GalmeDorVpnService.state.collectAsState()
    val stats by GalmeDorVpnService.stats.collectAsState()
    val connectedName by GalmeDorVpnService.connectedServerName.collectAsState()

    // Keyed on token, so a different token cancels the running load, including its usage child,
    // and starts over.
    LaunchedEffect(token) {
        // The caches show until the backend answers.
        account.value = decodeAccountCache(AppPrefs.getLastAccountJson(context))
        usage.value = decodeUsageCache(AppPrefs.getLastUsageJson(context))
        selectedKey.value = AppPrefs.getLastPreferredTag(context)
        // Falls back to the cached account when the backend fails or lists no subscription. With
        // neither, usage and servers are not loaded and only the error shows.
        val acc = fetchAccount(context, token, account, accountError, fetchFailedMsg, noSubscriptionMsg)
            ?: account.value ?: return@LaunchedEffect
        // Started as a child coroutine so the usage fetch runs alongside the server load instead
        // of before it.
        launch { fetchAndCacheUsage(acc, context, usage, token) }
        loadServersJob(
            acc, context, scope, serversLoadFailedFmt, token, servers, serversError,
            pingResults, pingJob, account, pinging,
        )
    }
    LaunchedEffect(Unit) {
        // Only errors that come while the screen shows; an older one was told when it came.
        GalmeDorVpnService.lastError.drop(1).filterNotNull().collect {
            // The toast is shown on the main dispatcher whichever thread the flow emits on.
            withContext(Dispatchers.Main) { Toast.makeText(context, connectFailedFmt.format(it), Toast.LENGTH_LONG).show() }
        }
    }

    // Uses the selected server, or the first listed one when the selection is not in the list;
    // with no servers it passes a null key. Without an account it does nothing, since the service
    // needs the subscription URL.
    fun startVpn() {
        val acc = account.value ?: return
        val server = servers.value.firstOrNull { it.identityKey == selectedKey.value } ?: servers.value.firstOrNull()
        GalmeDorVpnService.start(context, acc.subUrl, server?.identityKey)
    }
    // Receives the answer from the system VPN consent dialog. Only RESULT_OK goes on to startVpn;
    // any other answer shows the denial toast.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) startVpn()
        else Toast.makeText(context, permissionDeniedMsg, Toast.LENGTH_SHORT).show()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Title(stringResource(R.string.label_my_subscription))
            // The username appears as soon as a cached or fetched account exists, even next to an
            // error message.
            account.value?.let { Line(it.username) }
            accountError.value?.let { Text(it, color = danger, fontSize = 13.sp) }
            UsageLines(usage.value)
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Title(stringResource(R.string.label_connection_info))
            // BLOCKED reads as connecting. CONNECTED names the server when the service reports
            // one.
            val status = when (state) {
                GalmeDorVpnService.VpnState.CONNECTED -> connectedName?.let { stringResource(R.string.status_connected_to, it) }
                    ?: stringResource(R.string.status_connected)
                GalmeDorVpnService.VpnState.CONNECTING, GalmeDorVpnService.VpnState.BLOCKED ->
                    stringResource(R.string.status_connecting)
                else -> stringResource(R.string.status_tap_to_connect)
            }
            Button(
                onClick = {
                    if (!vpnDisconnectedCheck(state)) {
                        GalmeDorVpnService.stop(context)
                    } else if (account.value != null) {
                        // VpnService.prepare returns an Intent while the user still has to grant
                        // VPN consent, and null once consent is granted.
                        val prepare = VpnService.prepare(context)
                        if (prepare != null) permission.launch(prepare) else startVpn()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (vpnDisconnectedCheck(state)) accent else accentDeep,
                    contentColor = Color.White,
                ),
            ) { Text(status, fontWeight = FontWeight.Bold) }
            // Traffic and address lines show only while connected. The IP line shows a loading
            // text until stats carry an address.
            if (state == GalmeDorVpnService.VpnState.CONNECTED) {
                Line(stringResource(R.string.label_current_server) + ": " + connectedName.orEmpty())
                Line(stringResource(R.string.label_upload) + ": " + formatTraffic(context, stats.uploadTotalBytes, stats.uploadSpeedBps))
                Line(stringResource(R.string.label_download) + ": " + formatTraffic(context, stats.downloadTotalBytes, stats.downloadSpeedBps))
                Line(stringResource(R.string.label_ip_address) + ": " + (stats.ip ?: stringResource(R.string.status_loading_ip)))
                stats.city?.let { Line(it) }
            }
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Title(stringResource(R.string.label_servers))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh passes useCache = false, so loadServers fetches the subscription again
                // and, with no cached config text, starts a fresh ping instead of reusing saved
                // results.
                OutlinedButton(onClick = {
                    val acc = account.value ?: return@OutlinedButton
                    scope.launch {
                        loadServers(
                            context, scope, serversLoadFailedFmt, token, servers, serversError,
                            pingResults, pingJob, account, pinging, acc, false,
                        )
                    }
                }) { Text(stringResource(R.string.action_refresh_servers), color = textPrimary) }
                // Disabled while a ping runs. The previous job is cancelled before the new one is
                // stored, so only one job writes results.
                OutlinedButton(enabled = !pinging.value, onClick = {
                    pingJob.value?.cancel()
                    pingJob.value = scope.launch {
                        runPingJob(context, serversLoadFailedFmt, account, servers, pinging, pingResults, token)
                    }
                }) { Text(stringResource(R.string.action_retest_ping), color = textPrimary) }
            }
            if (serversError.value.isNotEmpty()) Text(serversError.value, color = danger, fontSize = 13.sp)
            // With nothing picked, the first server is highlighted, matching the fallback in
            // startVpn.
            val chosen = selectedKey.value ?: servers.value.firstOrNull()?.identityKey
            servers.value.forEach { server ->
                val ping = pingResults.value[server.tag]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedKey.value = server.identityKey }
                        .background(if (server.identityKey == chosen) accent.copy(alpha = 0.18f) else Color.Transparent)
                        .padding(vertical = 10.dp, horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(server.rawName, color = textPrimary)
                    when {
                        ping == null -> Text("…", color = textSecondary)
                        ping.success -> Text("${ping.delayMs} ms", color = accentSoft)
                        else -> Text(stringResource(R.string.label_ping_failed), color = danger)
                    }
                }
            }
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // The stored token is cleared first, so stillLoggedIn turns false and late results
            // from this session are not cached. Next the caches are cleared, the VPN stops if it
            // is running, and onLoggedOut brings back the login screen.
            SettingsSection(onLogout = {
                scope.launch {
                    AppPrefs.clearSessionToken(context)
                    AppPrefs.clearAccountCaches(context)
                    if (!vpnDisconnectedCheck(state)) GalmeDorVpnService.stop(context)
                    onLoggedOut()
                }
            })
        }
    }
}

@Composable
private fun Title(text: String) {
    Text(text, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun Line(text: String) {
    Text(text, color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp))
}

/**
 * Bytes per gibibyte, 2^30 = 1,073,741,824, used for the one-decimal GB lines.
 */
private const val GB = 1024.0 * 1024.0 * 1024.0

@Composable
private fun UsageLines(usage: UsageInfo?) {
    // Null means usage is loaded neither from cache nor from the network yet.
    if (usage == null) {
        Line(stringResource(R.string.status_loading_usage))
        return
    }
    if (usage.total == 0L) {
        Line(stringResource(R.string.label_unlimited_data))
    } else {
        // Upload plus download is taken from the total and floored at 0. For example, a 10 GiB
        // total with 3 GiB up and 8.5 GiB down gives 0.0, not -1.5.
        val remaining = (usage.total - usage.upload - usage.download).coerceAtLeast(0)
        Line(stringResource(R.string.label_gb_remaining, "%.1f".format(remaining / GB)))
        Line(stringResource(R.string.label_gb_total, "%.1f".format(usage.total / GB)))
    }
    if (usage.expire == 0L) {
        Line(stringResource(R.string.label_time_unlimited))
    } else {
        // expire is in epoch seconds and Date takes milliseconds, so 86,400 becomes 86,400,000.
        // The pattern uses the default locale and time zone.
        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(usage.expire * 1000))
        Line(stringResource(R.string.label_expires, date))
    }
}

/**
 * Both numbers use the platform's short file-size units, joined as total (speed/s).
 */
private fun formatTraffic(context: Context, total: Long, speedBps: Long): String =
    Formatter.formatShortFileSize(context, total) + " (" + Formatter.formatShortFileSize(context, speedBps) + "/s)"

@Composable
private fun ColumnScope.SettingsSection(onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the flows emit, the theme reads as SYSTEM and the kill switch as on.
    val themeMode by AppPrefs.themeModeFlow(context).collectAsState(initial = ThemeMode.SYSTEM)
    val killSwitch by AppPrefs.killSwitchFlow(context).collectAsState(initial = true)
    // Null until the saved mode is read, so no radio button is selected on the first frames.
    val splitMode = remember { mutableStateOf<SplitTunnelMode?>(null) }
    val splitApps = remember { mutableStateOf<Set<String>>(emptySet()) }
    val installed = remember { mutableStateOf<List<InstalledApp>>(emptyList()) }
    LaunchedEffect(Unit) {
        splitMode.value = AppPrefs.getSplitTunnelMode(context)
        splitApps.value = AppPrefs.getSplitTunnelApps(context)
        // The package query runs on the IO dispatcher, so the app list fills in after the first
        // draw instead of holding it up.
        installed.value = withContext(Dispatchers.IO) { installedApps(context) }
    }

    Title(stringResource(R.string.settings_title))
    SettingRow(stringResource(R.string.settings_theme)) {
        val label = when (themeMode) {
            ThemeMode.SYSTEM -> R.string.theme_system
            ThemeMode.LIGHT -> R.string.theme_light
            ThemeMode.DARK -> R.string.theme_dark
        }
        OutlinedButton(onClick = { scope.launch { toggleThemeMode(context) } }) {
            Text(stringResource(label), color = textPrimary)
        }
    }
    SettingRow(stringResource(R.string.settings_language)) {
        // Reads the language of the current configuration's first locale, which MainActivity sets
        // from the saved language.
        val fa = LocalConfiguration.current.locales[0].language == "fa"
        OutlinedButton(onClick = { scope.launch { toggleLanguage(context) } }) {
            Text(stringResource(if (fa) R.string.settings_language_fa else R.string.settings_language_en), color = textPrimary)
        }
    }
    SettingRow(stringResource(R.string.settings_kill_switch)) {
        // The switch follows killSwitchFlow. A toggle only writes the preference, and the new
        // value comes back through the flow.
        Switch(checked = killSwitch, onCheckedChange = { on -> scope.launch { AppPrefs.setKillSwitch(context, on) } })
    }
    Text(stringResource(R.string.settings_kill_switch_desc), color = textSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))

    Text(stringResource(R.string.settings_split_tunnel), color = textPrimary)
    val modes = listOf(
        SplitTunnelMode.OFF to R.string.split_tunnel_off,
        SplitTunnelMode.ALLOW_ONLY to R.string.split_tunnel_allow,
        SplitTunnelMode.BLOCK to R.string.split_tunnel_block,
    )
    modes.forEach { (mode, label) ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable {
                // The local state changes at once so the radio moves immediately, while the
                // preference is written in the background.
                splitMode.value = mode
                scope.launch { AppPrefs.setSplitTunnelMode(context, mode) }
            },
        ) {
            RadioButton(selected = splitMode.value == mode, onClick = null)
            Text(stringResource(label), color = textPrimary)
        }
    }
    // The app list shows only for ALLOW_ONLY and BLOCK. With OFF, or before the mode loads, it is
    // hidden, but the saved app set is kept.
    if (splitMode.value == SplitTunnelMode.ALLOW_ONLY || splitMode.value == SplitTunnelMode.BLOCK) {
        Line(stringResource(R.string.settings_select_apps))
        installed.value.forEach { app ->
            val checked = app.packageName in splitApps.value
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Set minus and plus return a new set, so assigning it triggers recomposition;
                    // that same set is then saved.
                    val next = if (checked) splitApps.value - app.packageName else splitApps.value + app.packageName
                    splitApps.value = next
                    scope.launch { AppPrefs.setSplitTunnelApps(context, next) }
                },
            ) {
                Checkbox(checked = checked, onCheckedChange = null)
                // The icon Drawable is rasterised to a 48 by 48 bitmap on each recomposition of
                // this row.
                Image(app.icon.toBitmap(48, 48).asImageBitmap(), contentDescription = null, modifier = Modifier.size(24.dp))
                Text(app.label, color = textPrimary, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    Button(
        onClick = onLogout,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = danger, contentColor = Color.White),
    ) { Text(stringResource(R.string.action_logout)) }
}

@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = textPrimary)
        // The label sits at the start and the control at the end; in a right-to-left locale the
        // two sides swap.
        control()
    }
}

/** The other apps on the device, by label, that split tunnelling can apply to. */
private fun installedApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    // Flags 0 asks for no extra data. This app and apps with FLAG_SYSTEM set are dropped, and the
    // rest sort by label in plain String order, so uppercase comes before lowercase.
    return pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName && it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
        .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString(), pm.getApplicationIcon(it)) }
        .sortedBy { it.label }
}
