/*
 * Holds app-wide UI and connection state as Compose observable fields, so screens that read them
 * recompose when they change. Settings such as server id, email, protocol, language and kill
 * switch are saved to encrypted preferences and read back when the model is built. A connect call
 * either logs in with a free account and a captcha, or starts the tunnel directly with the saved
 * protocol. A main-looper timer then waits 10 seconds and, if the connection is still not up,
 * stops it and offers a fallback entry from serverList.
 */
package com.calnetia

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import java.util.TimerTask

class GlobalStateViewModel(application: Application) : AndroidViewModel(application) {
    
    val freeAccountRepo = FreeAccount(getApplication())
    
    var loggedIn by mutableStateOf(false)
    var dialog by mutableStateOf<DialogInfo?>(null)
    var expiry by mutableStateOf("01.01.2099")
    var connectStatus by mutableStateOf("")
    var killSwitchEnabled by mutableStateOf(false)
    var language by mutableStateOf("en")
        /**
         * The fields with a private setter change only through the save and select methods below,
         * which also write them to preferences.
         */
        private set
    var currentServer by mutableStateOf<ServerInfo?>(null)
        private set
    var serverId by mutableStateOf("")
        private set
    var email by mutableStateOf("")
        private set
    var screen by mutableStateOf(Screen.Home)
    var connectionState by mutableStateOf(ConnectionState.Connected)
    /**
     * Read while the object is being built, before the init block runs. The value is stored under
     * the key "sum".
     */
    var appLaunchCount by mutableStateOf(prefs().getInt("sum", 0))
    var protocol by mutableStateOf("")
        private set
    
    private fun prefs() = (getApplication<Application>() as MainApplication).getEncryptedPreferences("global.conf")
    
    fun incrementLaunchCount() {
        appLaunchCount++
        prefs().edit().putInt("sum", appLaunchCount).apply()
    }
    
    var serverList by mutableStateOf<Array<Recommendation>>(emptyArray())
    var recentServers by mutableStateOf<Array<ServerInfo>>(emptyArray())
    var availableServers by mutableStateOf<Array<ServerInfo>>(emptyArray())
    var autoConnect by mutableStateOf(true)
    var firstRun by mutableStateOf(true)
    var isPremiumUser by mutableStateOf(false)
    var statusMessage by mutableStateOf("")
    var pendingAction by mutableStateOf<PurchaseHandler?>(null)
    
    /**
     * Declared after the state fields and before init, so property initializers have set those
     * fields by the time this object receives `this`.
     */
    val vpnController = GlobalActions(getApplication<Application>().applicationContext, this)

    private fun readPref(key: String, def: String): String = prefs().getString(key, def) ?: def
    private fun writePref(key: String, value: String) = prefs().edit().putString(key, value).apply()
    
    init {
        // Anything stored other than "on", including the empty default when nothing is saved,
        // turns the kill switch off.
        killSwitchEnabled = readPref("kill_switch", "") == "on"
        language = readPref("lang", "en")
        serverId = readPref("server_id", "")
        email = readPref("email", "")
        protocol = readPref("proto", "")
    }

    /**
     * Unlike saveServerId, this also sets currentServer, which connect and startVpn need before
     * they do anything.
     */
    fun selectServer(server: ServerInfo) {
        serverId = server.id
        currentServer = server
        writePref("server_id", server.id)
    }

    fun saveEmail(email: String) {
        this.email = email
        writePref("email", email)
    }

    fun saveKillSwitch(enabled: Boolean) {
        killSwitchEnabled = enabled
        writePref("kill_switch", if (enabled) "on" else "off")
    }

    fun changeLanguage(lang: String) {
        language = lang
        writePref("lang", language)
    }

    /**
     * The field is assigned before selectDefaultServer is called, and the preference is written
     * after that call.
     */
    fun changeProtocol(protocol: String) {
        this.protocol = protocol
        vpnController.selectDefaultServer()
        writePref("proto", protocol)
    }

    fun saveServerId(serverId: String) {
        this.serverId = serverId
        writePref("server_id", serverId)
    }

    var connectTimer: Handler? = null

    /**
     * With no email and no server, this sets the first-run state instead of connecting. With an
     * email but no server, it shows a dialog asking the user to pick a country.
     */
    fun connect(captchaAnswer: String? = null, onResult: ((String) -> Unit)? = null) {
        if (currentServer == null) {
            if (email == "") {
                statusMessage = "all"
                firstRun = true
            } else {
                dialog = DialogInfo("homeScreen.selectCountryToConnect")
            }
            return
        }
        connectionState = ConnectionState.Connecting

        if (email == "") {
            // Logs in with a free account and then the captcha. Status 0 always starts the tunnel
            // with "openvpn", whatever protocol is saved.
            freeAccountRepo.loginWithFreeAccount(vpnController.sdkManager) { code, sessionInfo ->
                if (code != null && sessionInfo != null) {
                    vpnController.sdkManager.loginWithCaptcha(code, sessionInfo, captchaAnswer) { sdkStatus, data, running ->
                        if (sdkStatus == 0) {
                            startVpn("openvpn")
                        } else if (sdkStatus == 90) {
                            // If status 90 arrives and no answer was given yet, onResult gets the
                            // returned data, or an empty string if there is none. If status 90
                            // comes back after an answer was sent, the attempt counts as a
                            // failure.
                            if (captchaAnswer == null) {
                                onResult?.invoke(data ?: "")
                            } else {
                                showConnectFailure()
                            }
                        } else {
                            showConnectFailure()
                        }
                    }
                } else {
                    showConnectFailure()
                }
            }
        } else {
            startVpn(protocol)
        }
    }

    /**
     * Handles the answer to the fallback dialog. The value 1 accepts the offer and any other value
     * cancels.
     */
    private class FallbackChoiceCallback(
        private val viewModel: GlobalStateViewModel,
        private val recommendation: Recommendation
    ) : (Int) -> Unit {
        override fun invoke(choice: Int) {
            if (choice == 1) {
                if (viewModel.email == "") {
                    viewModel.statusMessage = ""
                    viewModel.firstRun = true
                } else {
                    // Saves the recommended protocol and server and then calls connect again,
                    // which arms a new timer for the new protocol.
                    viewModel.changeProtocol(recommendation.proto)
                    viewModel.saveServerId(recommendation.server)
                    viewModel.vpnController.selectDefaultServer()
                    viewModel.connect()
                }
            } else {
                viewModel.cancelConnection()
            }
        }
    }

    fun startVpn(proto: String) {
        val server = currentServer
        if (server == null) {
            connectionState = ConnectionState.Disconnected
            return
        } else {
            // Each protocol string maps to a mode number and port for the SDK. "wg" takes its port
            // and public key from the server entry. An unknown string sets Disconnected and does
            // not start a tunnel.
            when (proto) {
                "openvpn"    -> vpnController.sdkManager.connect(0, server.ipAddr, server.serverName, "1194", "", killSwitchEnabled)
                "openvpn443" -> vpnController.sdkManager.connect(0, server.ipAddr, server.serverName, "443",  "", killSwitchEnabled)
                "openvpntls2"-> vpnController.sdkManager.connect(0, server.ipAddr, server.serverName, "443",  "", killSwitchEnabled, "tcp")
                "xr"         -> vpnController.sdkManager.connect(5, server.ipAddr, server.serverName, "443",  "", killSwitchEnabled)
                "ss2"        -> vpnController.sdkManager.connect(3, server.ipAddr, server.serverName, "443",  "", killSwitchEnabled)
                "np"         -> vpnController.sdkManager.connect(4, server.ipAddr, server.serverName, "443",  "", killSwitchEnabled)
                "wg"         -> vpnController.sdkManager.connect(2, server.ipAddr, server.serverName, server.wgPort, server.WgPublic, killSwitchEnabled)
                else         -> connectionState = ConnectionState.Disconnected
            }
        }
        // The task runs on the main looper 10000 ms later. It acts only if connectionState
        // is not Connected by then. An earlier attempt's task is dropped first.
        connectTimer?.removeCallbacksAndMessages(null)
        connectTimer = Handler(Looper.getMainLooper())
        // Worked out once, when the attempt starts. The delayed task uses this captured value even
        // if serverList changes during the 10 seconds.
        val fallback = findNextServer(proto)
        // If still not connected after 10 seconds, stop and offer the fallback server.
        connectTimer?.postDelayed(object : TimerTask() {
            override fun run() {
                if (connectionState != ConnectionState.Connected) {
                    connectTimer?.removeCallbacksAndMessages(null)
                    connectTimer = null
                    cancelConnection()
                    if (fallback == null) {
                        showConnectFailure()
                    } else {
                        // The question's wording depends on whether an email is saved. Accepting
                        // without an email resets to the first-run state instead of reconnecting.
                        val suffix = if (email == "") "* instead?  (*requires a premium plan)" else " instead?"
                        dialog = DialogInfo(
                            "Server connection failed.  Switch to ${fallback.displayName}$suffix",
                            "payments.cancel",
                            "yes",
                            FallbackChoiceCallback(this@GlobalStateViewModel, fallback)
                        )
                    }
                }
            }
        }, 10000)
    }

    /**
     * Example: given [A openvpn, B wg not fallback, C ss2 fallback] and proto "openvpn", A sets
     * the flag, B is skipped and C is returned. If no entry matches proto, the first entry is
     * returned, or null when the list is empty. If an entry matches but no fallback comes after
     * it, null is returned.
     */
    fun findNextServer(proto: String): Recommendation? {
        var foundCurrent = false
        serverList.forEach { rec ->
            if (foundCurrent && rec.fallback) return rec
            if (rec.proto == proto) foundCurrent = true
        }
        return if (!foundCurrent) serverList.firstOrNull() else null
    }

    /**
     * Unlike cancelConnection, this also shows the failure dialog and marks the state
     * Disconnected.
     */
    private fun showConnectFailure() {
        vpnController.sdkManager.sendStopCommand()
        dialog = DialogInfo("connect.appFailed")
        connectionState = ConnectionState.Disconnected
    }

    /**
     * Stops the tunnel and removes any pending timeout task. It leaves connectionState as it is.
     */
    fun cancelConnection() {
        connectTimer?.removeCallbacksAndMessages(null)
        vpnController.sdkManager.sendStopCommand()
    }

    /**
     * Stores the same "on"/"off" strings as saveKillSwitch, so the init block reads either one
     * back the same way.
     */
    fun toggleKillSwitch() {
        killSwitchEnabled = !killSwitchEnabled
        writePref("kill_switch", if (killSwitchEnabled) "on" else "off")
    }
}
