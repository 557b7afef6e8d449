/*
 * Wraps the VPNSDK JSON command interface: each request goes out as a JSON object holding a
 * numeric command and a data object, and replies come back later through onResult with a code, an
 * error number and a payload. Connection state codes become ConnectionState values for the status
 * callback given at construction, and other codes go to handlers stored by reply code. Each
 * request method stores its handler before sending its command, so the handler is in place when
 * the reply arrives. A reply code can differ from its command code, as with register sending 21
 * and listening on 25.
 */
package com.calnetia

import android.content.Context
import android.util.Log
import com.renlalin.vpnsdk.VPNSDK
import com.renlalin.vpnsdk.rest.model.Endpoint
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class SDKWrapper(
    context: Context,
    private val globalStateViewModel: GlobalStateViewModel,
    callback: (ConnectionState) -> Unit
) : VPNSDK.ResultListener {

    /**
     * Holds one handler per reply code; storing another replaces it, and handlers are never
     * removed, so a later reply with that code runs the last one again.
     */
    private var pendingCallbacks: MutableMap<Int, (Int, Map<String, Any>?) -> Unit> = HashMap()
    private var statusCallback: ((ConnectionState) -> Unit)? = callback

    init {
        // The SDK gets this object as its listener before any command is sent, including the one
        // sent next in init.
        VPNSDK.initWithListener(this, context)
        sendCommand(33, mapOf("status" to "enable"))
    }

    // Connection state codes go to the status callback, all other codes to the registered callbacks
    override fun onResult(code: Int, err: Int, data: Any?) {
        Log.d("TunnelClient", "Code $code Err $err")
        when(code) {
            3 -> {
                statusCallback?.invoke(ConnectionState.Connecting)
            }
            4 -> {
                statusCallback?.invoke(ConnectionState.Connected)
            }
            5, 7 -> {
                statusCallback?.invoke(ConnectionState.Disconnected)
            }
            8 -> {
                // A payload that is not a map, or a missing or non-Int VPN_Status, gives null and
                // falls to else, so a status of 1 or null both report Connecting.
                val status = (data as? Map<*, *>)?.get("VPN_Status") as? Int
                when(status) {
                    2 -> {
                        statusCallback?.invoke(ConnectionState.Connected)
                    }
                    0 -> {
                        statusCallback?.invoke(ConnectionState.Disconnected)
                    }
                    else -> {
                        statusCallback?.invoke(ConnectionState.Connecting)
                    }
                }
            }
            29 -> {
                // A null payload becomes an empty list under "result", so fetchServers receives an
                // empty server list.
                pendingCallbacks[code]?.invoke(err, hashMapOf("result" to (data ?: ArrayList<Any>())))
            }
            12 -> {
                // Code 12 carries the endpoint list bare on success, so it is wrapped under "result"
                // like code 29. An error reply is already a map.
                pendingCallbacks[code]?.invoke(err, (data as? Map<String, Any>) ?: hashMapOf("result" to (data ?: ArrayList<Any>())))
            }
            else -> {
                // Payloads that are not maps reach the handler as null.
                pendingCallbacks[code]?.invoke(err, data as? Map<String, Any>)
            }
        }
    }

    /**
     * JSONObject converts params, so nested maps become nested objects, and the whole request
     * reaches the SDK as one string.
     */
    fun sendCommand(command: Int, params: Map<String, Any>) {
        val json = JSONObject().apply {
            put("cmd", command)
            put("data", JSONObject(params))
        }
        VPNSDK.invokeJson(json.toString())
    }

    fun registerCallback(
        code: Int,
        callback: (Int, Map<String, Any>?) -> Unit
    ) {
        pendingCallbacks[code] = callback
    }

    fun register(username: String, password: String, type: String, country: String, completionHandler: (Boolean) -> Unit) {
        fun toBoolean(err: Int, data: Map<String, Any>?) {
            // Only err 0 counts as success; the payload is not read.
            val success = err == 0
            completionHandler(success)
        }

        val callback: (Int, Map<String, Any>?) -> Unit = { err, data ->
            toBoolean(err, data)
        }
        val deviceDetails = mapOf(
            "email" to username,
            "password" to password,
            "type" to type,
            "countrycode" to country
        )

        // The reply to command 21 arrives with code 25, so the handler is stored there.
        pendingCallbacks[25] = callback
        sendCommand(21, deviceDetails)
    }

    fun fetchServers(premium: Boolean, serversCb: (Boolean, List<Any?>) -> Unit) {
        val callback: (Int, Map<String, Any>?) -> Unit = { err, data ->
            if(err == 0) {
                val result = data?.get("result") as List<Any>
                serversCb(true, result)
            } else {
                serversCb(false, listOf())
            }
        }

        pendingCallbacks[29] = callback
        sendCommand(24, mapOf("premium" to premium))
    }

    fun fetchToken(completionHandler: (String?) -> Unit) {
        val callback: (Int, Map<String, Any>?) -> Unit = { _, data ->
            completionHandler(data?.get("token") as? String)
        }

        // Code 1 is also the key loginWithCaptcha uses, so whichever of the two ran last handles
        // the next code 1 reply.
        pendingCallbacks[1] = callback

        //Sending command to get token
        val inputArg: Map<String, String> = mapOf("username" to "\$\$get_token\$\$", "password" to "")
        sendCommand(1, inputArg)
    }

    fun requestStatus() {
        sendCommand(5, mapOf())
    }

    fun initApi(
        callback: (String?, List<Endpoint>?) -> Unit
    ) {
        fun onResult(err: Int, data: Map<String, Any?>?) {
            if(err == 0) {
                // The cast checks only that the value is a List; element types are not checked at
                // this point.
                callback( null, data?.get("result") as? List<Endpoint> )
            } else {
                // An error payload without "message", or a null payload, yields "Unknown error".
                val message = (data?.get("message") as String?) ?: "Unknown error"
                callback( message, null )
            }
        }

        registerCallback(
            12
        ) { err, data ->
            onResult(err, data)
        }

        val inputArg: Map<String, String> = mapOf("api_domain" to AppConf.host, "csid" to AppConf.getDecodedSecret())
        sendCommand(9, inputArg)
    }

    fun loginWithCaptcha(
        userName: String,
        password: String,
        captchaToken: String? = null,
        completionHandler: (Int, String?, String?) -> Unit
    ) {
        fun onResult(err: Int, data: Map<String, Any?>?) {
            // 90: a captcha has to be solved before signing in
            if(err == 90) {
                // On err 90 the second argument carries the hcaptcha value and the third is empty;
                // otherwise they carry nextduedate and client_no, each null when absent or not a
                // string.
                completionHandler(err, data?.get("hcaptcha") as? String,
                   "")
            } else {
                completionHandler(err, data?.get("nextduedate") as? String,
                    data?.get("client_no") as? String)
            }
        }

        pendingCallbacks[1] = { err, data ->
            onResult(err, data)
        }

        // Send login details
        captchaToken?.takeIf { it.isNotEmpty() }?.let { token ->
            val inputArg: Map<String, String> =
                mapOf("username" to userName, "password" to password, "hcaptcha" to token)
            // Reached only for a non-empty token; an empty or null token falls through to run,
            // which sends the request without hcaptcha.
            sendCommand(1, inputArg)

        } ?: run {
            val inputArg: Map<String, String> = mapOf("username" to userName, "password" to password)
            sendCommand(1, inputArg)
        }
    }

    fun logOut( completionHandler: (Boolean) -> Unit ) {
        fun onResult(err: Int, data: Map<String, Any?>?) {
            val connected: Boolean = err == 0

            completionHandler(connected)
        }

        // The reply to command 38 arrives as code 46.
        pendingCallbacks[46] = { err, data ->
            onResult(err, data)
        }

        // Log out on the server
        val arg = mapOf<String, String>()
        sendCommand(38, arg)
    }

    fun connect(vpnType: Int, serverAddr: String, serverName: String, port: String, serverKey: String, enableSplitTunnel: Boolean, protocol: String = "tcp") {
        // Connecting takes two steps: command 51 with only the VPN type goes first, and when the
        // code 51 reply arrives this handler sends the server options as command 3. The handler
        // does not look at err, so the options are sent after an error reply too.
        registerCallback(51) { err, data ->
            Companion.sendServerConfig(vpnType, this, serverAddr, serverName, port, protocol, if(enableSplitTunnel) 1 else 0, serverKey, err, data)
        }

        sendCommand(51, mapOf(
            "vpn_type" to vpnType
        ))
    }

    fun sendStopCommand() {
        sendCommand(4, mapOf())
    }

    companion object {
        // Each VPN type sends its own set of connection options
        private fun sendServerConfig(vpnType: Int, sdkWrapper: SDKWrapper, serverAddr: String, serverName: String, port: String,
                                     protocol: String, splitTunnel: Int, serverKey : String, err: Int,
                                     data: Map<String, Any>?) {
            // A vpnType other than 0, 2, 3, 4 or 5 sends nothing, so the connection stops after
            // command 51.
            when(vpnType) {
                0 -> {
                    // Type 0 is the only branch that sends the protocol, the server name as given
                    // and ipv6_leak.
                    val vpnOptions: Map<String, Any> = mapOf("ip_addr" to serverAddr,
                        "server_name" to serverName,
                        "port" to port,
                        "proto" to protocol,
                        "ipv6_leak" to 1,
                        "kill_switch" to splitTunnel)


                    sdkWrapper.sendCommand(3, vpnOptions);
                }
                2 -> {
                    // server_name is filled from serverAddr here, so serverName is not sent for
                    // this type.
                    val vpnOptions: Map<String, Any> = mapOf("ip_addr" to serverAddr,
                        "server_name" to serverAddr,
                        "port" to port,
                        "wg_pubkey" to serverKey,
                        "kill_switch" to splitTunnel )

                    sdkWrapper.sendCommand(3, vpnOptions)
                }
                3 -> {
                    val vpnOptions: Map<String, Any> = mapOf("ip_addr" to serverAddr,
                        "server_name" to serverAddr,
                        "port" to port,
                        "kill_switch" to splitTunnel)

                    sdkWrapper.sendCommand(3, vpnOptions)
                }
                4 -> {
                    // Types 4 and 5 send only the address and the kill_switch value; port,
                    // protocol and key go unused.
                    val vpnOptions: Map<String, Any> = mapOf("ip_addr" to serverAddr, "kill_switch" to splitTunnel)

                    sdkWrapper.sendCommand(3, vpnOptions)
                }
                5 -> {
                    val vpnOptions: Map<String, Any> = mapOf("ip_addr" to serverAddr, "kill_switch" to splitTunnel)

                    sdkWrapper.sendCommand(3, vpnOptions)
                }
            }
        }
    }
}
