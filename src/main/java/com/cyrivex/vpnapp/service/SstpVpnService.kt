/*
 * Runs connections for stored profiles. Started commands connect or disconnect, and bound clients
 * manage profiles and register status callbacks. Each state change becomes a log line and a call
 * to every callback, and connecting, connected, error and disconnect also send local broadcasts.
 * The connected name, log, socket and callbacks live in the companion object, so the fresh
 * instance made for each started command and the instance serving the binder share one session.
 * Connecting opens a TCP socket on a background thread with a 10 second timeout, then posts the
 * result to the main thread, where the shared state changes.
 */
package com.cyrivex.vpnapp.service

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyrivex.vpnapp.aidl.IStatusCallback
import com.cyrivex.vpnapp.aidl.IVpnService
import com.cyrivex.vpnapp.aidl.VpnAction
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Stand-in for the SSTP tunnel: the SSTP protocol (TLS, SSTP and PPP negotiation, the tunnel
 * device and the packet relay) is not rebuilt. A session is a plain TCP connection to the
 * profile's address and port, opened off the main thread with a timeout: connected is success,
 * a refusal or an unknown host gives the error message.
 */
class SstpVpnService : VpnService() {

    companion object {
        var connectedName: String? = null
        val log = mutableListOf<String>()
        private var session: Socket? = null
        private val callbacks = mutableListOf<IStatusCallback>()
    }

    private val binder = object : IVpnService.Stub() {
        override fun getPrepareIntent(packageName: String?): Intent? = prepare(this@SstpVpnService)

        override fun prepareVPNService(): Intent? = prepare(this@SstpVpnService)

        override fun getProfiles(): List<SstpModel> = VpnModelStore.all(this@SstpVpnService)

        // The name argument replaces any name in the config text, and the profile is stored
        // without being made current.
        override fun addProfile(name: String, editable: Boolean, config: String) = VpnModelStore.add(
            SstpModel.fromConfig(config).apply { this.name = name }, this@SstpVpnService)

        override fun setConfig(config: String) =
            VpnModelStore.save(SstpModel.fromConfig(config), this@SstpVpnService)

        // Only changes the current profile and starts no connection.
        override fun setProfile(name: String?) = VpnModelStore.setCurrent(name, this@SstpVpnService)

        override fun registerStatusCallback(callback: IStatusCallback) {
            callbacks.add(callback)
        }
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets VpnService's own binder; any other intent,
     * including one with no action, gets this app's binder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val model = intent?.getParcelableExtra<SstpModel>("VPN_SERVICE_OBJECT")
        when (intent?.action) {
            // A connect command without a profile extra does nothing.
            VpnAction.ACTION_CONNECT.getActionName() -> if (model != null) connect(model)
            VpnAction.ACTION_DISCONNECT.getActionName() -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun connect(model: SstpModel) {
        send(Intent(VpnAction.ACTION_SHOW_CONNECT.getActionName()))
        status(model.name, "CONNECTING", "${model.address}:${model.port}")
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val socket = Socket()
                socket.connect(InetSocketAddress(model.address, model.port), 10000)
                main.post {
                    // Any earlier session is closed before the new socket replaces it, so only one
                    // socket is held at a time.
                    session?.close()
                    session = socket
                    connectedName = model.name
                    status(model.name, "CONNECTED", "${model.address}:${model.port}")
                    send(Intent(VpnAction.ACTION_CLOSE_FRAME_CONNECT.getActionName()))
                    send(Intent("INTENT_UPDATE_FRAGMENT"))
                }
            } catch (e: IOException) {
                main.post {
                    // The message is the exception's text, e.g. one starting with
                    // java.net.ConnectException for a refused port.
                    status(model.name, "ERROR", e.toString())
                    send(Intent(VpnAction.ACTION_MESSAGE_CONNECT.getActionName())
                        .putExtra("com.cyrivex.vpnapp.VALUE_MESSAGE_CONNECT", e.toString()))
                }
            }
        }.start()
    }

    private fun disconnect() {
        session?.close()
        session = null
        // This is reported before connectedName is cleared so the line names the profile. The
        // empty message leaves a trailing space, as in DISCONNECTED office followed by a space.
        status(connectedName, "DISCONNECTED", "")
        connectedName = null
        send(Intent("INTENT_UPDATE_FRAGMENT"))
    }

    private fun status(name: String?, state: String, message: String) {
        log.add("$state $name $message")
        callbacks.forEach { it.onStatus(name, state, message, null) }
    }

    private fun send(intent: Intent) = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}
