/*
 * Links the UI's GlobalStateViewModel to SDKWrapper, turning SDK results into state changes and
 * dialogs. Start-up works as a chain: the SDK's first connection-state report calls initialize.
 * That runs initApi, whose result builds a protocol recommendation list. fetchServersThen then
 * loads the vpnOnly list into recentServers and the other list into availableServers. Last,
 * reloadServers either connects or re-checks the saved login. Login, logout and server selection
 * all write the same shared state object. Error dialogs carry choice handlers that can restart
 * this chain.
 */
package com.calnetia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.renlalin.vpnsdk.VPNSDK
import com.renlalin.vpnsdk.rest.model.Endpoint
import com.renlalin.vpnsdk.rest.model.VpnServer

import java.util.NoSuchElementException

class GlobalActions(val context: Context, val state: GlobalStateViewModel) {
    /**
     * SDK state reports go to onStateChanged, and that is where initialization starts.
     */
    val sdkManager = SDKWrapper(context, state, ::onStateChanged)
    /**
     * onReconnectChoice clears this flag so that the next state report runs initialize again.
     */
    var initialized = false
    var activity: Activity? = null

    fun fetchServers(vpnOnly: Boolean, cb: (Array<ServerInfo>) -> Unit) {
        // The label is worked out here because toServerList in the companion has no context.
        // vpnOnly lists show each server's own name instead.
        val labelFree = if (vpnOnly) "" else I18n.translate(context, "countries.free", state.language)
        sdkManager.fetchServers(vpnOnly) { success, servers ->
            toServerList(vpnOnly, labelFree, cb, success, servers)
        }
    }

    fun login(username: String, password: String, captcha: String? = null, cb: ((String) -> Unit)?) {
        state.loggedIn = true
        sdkManager.loginWithCaptcha(username, password, captcha) { code, expiry, status ->
            handleLoginResult(username, cb, code, expiry, status)
        }
    }

    private fun handleLoginResult(email: String, cb: ((String) -> Unit)?, code: Int, expiry: String?, status: String?) {
        // Code 0 stores the session and goes to Home, and 11 shows the on-hold dialog. Any other
        // code shows an error dialog with a forgot-password button. Only code 90 also passes the
        // expiry to cb.
        when(code) {
            0 -> {
                state.saveEmail(email)
                state.expiry = expiry ?: ""
                state.connectStatus = status ?: ""
                selectDefaultServer()
                state.screen = Screen.Home
                state.loggedIn = false
            }
            11 -> {
                state.loggedIn = false
                state.dialog = DialogInfo("payments.onHoldDescription")
            }

            else -> {
                state.loggedIn = false
                state.dialog = DialogInfo(
                    "error.e401.title",
                    secondButtonLabel = "loginScreen.forgotPassword") { which ->
                    if (which != 1) return@DialogInfo
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(VPNSDK.encodeParam("https://{cdomain}/crm/passwordreset"))
                    )
                    activity?.startActivity(intent)
                }
                if (code == 90) {
                    cb?.invoke(expiry ?: "")
                }
            }
        }
    }

    fun connect(force: Boolean = false) = PurchaseManager.syncAndApply(this, force)

    fun restorePurchases() {
        state.loggedIn = true
        PurchaseManager.restorePurchases(this)
    }

    fun selectDefaultServer() {
        // A non-empty saved email counts as paid. Free users are held to "openvpn" and pick from
        // availableServers, while paid users use their own protocol and recentServers.
        val paid = state.email != ""
        val protocol = if (!paid) "openvpn" else state.protocol
        val serversAll = if (paid) state.recentServers else state.availableServers
        val servers = serversAll.filter { it.isProtocolEnabled(protocol) }

        var selectedServer = state.currentServer
        var serverId = state.serverId

        // The current server is dropped if its premium flag does not match the account type. For
        // example, a premium server is cleared after logout empties the email.
        if (selectedServer != null && selectedServer.premium != paid) {
            selectedServer = null
            serverId = ""
        }
        if (selectedServer != null && !selectedServer.isProtocolEnabled(protocol)) {
            serverId = ""
            selectedServer = null
        }

        // A new server is chosen only when candidates exist and nothing is still selected. The
        // saved serverId is preferred, with the first candidate as the fallback when that id is
        // not among the filtered servers. With no candidates, the selection is left as it is.
        if (servers.isNotEmpty() && selectedServer == null) {
            if (serverId == "") {
                state.selectServer(servers[0])
            } else {
                try {
                    state.selectServer(servers.filter { s -> s.id == serverId }.first())
                } catch (_: NoSuchElementException) {
                    state.selectServer(servers[0])
                }
            }
        }
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    // Stops the VPN (and its connect timer), then calls back.
    fun disconnect(cb: () -> Unit) {
        state.cancelConnection()
        cb()
    }

    // Back to a disconnected state without waiting for the SDK's report.
    fun reset() {
        state.connectionState = ConnectionState.Disconnected
    }

    fun logOut() {
        sdkManager.logOut { ignored ->
            state.saveEmail("")
            state.statusMessage = ""
            state.firstRun = true
            state.loggedIn = true
            state.cancelConnection()
            connect()
        }
    }

    fun selectTransport(protocol: Int) {
        // Without an attached activity the call does nothing, not even setting loggedIn.
        if (activity == null) return
        state.loggedIn = true
        state.pendingAction?.purchase(protocol)
    }

    fun fetchServersThen(cb: () -> Unit) {
        // The calls are nested so that recentServers is stored before the second fetch starts, and
        // cb runs only after both lists are set.
        fetchServers(true) { serversP ->
            state.recentServers = serversP
            fetchServers(false) { serversNP ->
                state.availableServers = serversNP
                cb()
            }
        }
    }

    private fun onStateChanged(newState: ConnectionState) {
        state.connectionState = newState
        // Only the first report after start-up, or after a reconnect choice clears the flag,
        // starts initialization.
        if (!initialized) {
            initialize()
        }
    }

    private fun onServersFetched(error: String?, endpoints: List<Endpoint>?) {
        // When connected, the first button stops the VPN and the second retries. Otherwise, the
        // first retries and the second opens support.
        if (error != null) {
            if (state.connectionState == ConnectionState.Connected) {
                state.dialog = DialogInfo(
                    "Error connecting to internet while being connected to VPN. Please disconnect VPN or try again. ",
                    "Disconnect VPN", "Try again", this::onReconnectChoice)
            } else {
                state.dialog = DialogInfo(
                    "Error connecting to internet. Please try again or contact support. $error",
                    "Try again", "Contact support", this::onSupportChoice)
            }

            return
        }

        val servers: Array<Recommendation>
        // When no endpoints come back, a fixed list of five protocols is used, so serverList is
        // never empty below.
        if (endpoints == null || endpoints.isEmpty()) {
            servers = arrayOf(
                Recommendation("openvpn", fallback = false),
                Recommendation("openvpn443"),
                Recommendation("ss2"),
                Recommendation("np"),
                Recommendation("xr"))
        } else {
            servers = endpoints.map{ endpoint ->
                val protocol: String
                // The type mapping works like this: type 0 with port 443 gives "openvpn443" and
                // type 0 otherwise gives "openvpn". Type 3 gives "ss2", type 4 gives "np", and any
                // other type gives "openvpn". For example, type 0 on port 1194 gives "openvpn".
                if (endpoint.type == 0) {
                    protocol = if(endpoint.port == 443) "openvpn443" else "openvpn"
                } else if (endpoint.type == 3) {
                    protocol = "ss2"
                } else if (endpoint.type != 4) {
                    protocol = "openvpn"
                } else {
                    protocol = "np"
                }

                // The recommendation's fallback flag is the inverse of the endpoint's noFallback.
                Recommendation(protocol, endpoint.host, !endpoint.noFallback)
            }.toTypedArray()
        }

        state.serverList = servers

        // With no protocol chosen yet, the first recommendation's protocol and server become the
        // defaults.
        if ("" == state.protocol) {
            state.changeProtocol(state.serverList[0].proto)
            state.saveServerId(state.serverList[0].server)
        }

        fetchServersThen(this::reloadServers)
    }

    fun initialize() {
        initialized = true
        Log.d("VPN99", "Init application")
        sdkManager.initApi(this::onServersFetched)
    }

    private fun reloadServers() {
        // With an empty or anonymous email, the app connects directly. Otherwise it logs in again
        // with the reload marker, and an empty expiry in reply means the session is gone: the
        // email is cleared and it connects as free.
        if (state.email == "" || state.email.startsWith("\$RCAnonymousID:")) {
            connect()
        } else {
            sdkManager.loginWithCaptcha("\$\$reload\$\$", "") { code, expiry, status ->
                if (expiry == null || expiry.isEmpty()) {
                    state.saveEmail("")
                    state.connectStatus = ""
                    connect()
                } else {
                    state.firstRun = false
                    state.expiry = expiry
                    state.connectStatus = status ?: ""
                    selectDefaultServer()
                    state.autoConnect = false
                }
            }
        }
    }

    private fun onReconnectChoice(which: Int) {
        if (which == 0) {
            // Choice 0 stops the VPN and clears the flag, so the SDK's next state report runs
            // initialize again.
            initialized = false
            sdkManager.sendStopCommand()
        } else {
            initialize()
        }
    }

    private fun onSupportChoice(which: Int) {
        if (which == 0) {
            initialize()
            return
        }

        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(VPNSDK.encodeParam("https://{cdomain}/urls/?action=support")))
            activity?.startActivity(intent)
        } catch (_: Exception) {
            // Opening the support page is best effort
        }
    }

    companion object {
        /**
         * On failure, the callback still runs, with an empty array.
         */
        private fun toServerList(vpnOnly: Boolean, labelFree: String, serverCallback: (Array<ServerInfo>) -> Unit, success: Boolean, response: List<*>) {
            val labelPaid: Boolean
            val servers: MutableList<ServerInfo> = mutableListOf()
            if (success) {
                labelPaid = vpnOnly

                response.forEach { item ->
                    val serverVar = item as? VpnServer ?: return@forEach
                    // When wgPort is null, the port falls back to "3300".
                    val obfsPort = (serverVar.wgPort ?: "3300")
                    val protocols = serverVar.protocols

                    servers.add(
                        ServerInfo(
                        serverVar.hostname,
                            serverVar.ip,
                        serverVar.hostname,
                        protocols["openvpn"] ?: false,
                        (protocols["openvpn"] ?: false) && serverVar.tcpPorts.contains("443"),
                        protocols["openvpn2"] ?: false,
                        protocols["ss2"] ?: false,
                        protocols["wg"] ?: false,
                        protocols["naive_proxy"] ?: false,
                        protocols["xray"] ?: false,
                        serverVar.wgPublic ?: "",
                        serverVar.ipv6Enabled ?: false,
                        serverVar.ipv6Prefix ?: "",
                        obfsPort,
                            if (labelPaid) serverVar.name else labelFree,
                        serverVar.country,
                        labelPaid
                    ))
                }
            }

            serverCallback(servers.toTypedArray())
        }
    }
}
