/*
 * Drives connections from the list rows against loopback server sockets: success, refusal,
 * disconnect and the bound-service calls. The tests check the dialog, the row text, the log and
 * the reported states.
 */
package com.cyrivex.vpnapp

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyrivex.vpnapp.aidl.IStatusCallback
import com.cyrivex.vpnapp.aidl.VpnAction
import com.cyrivex.vpnapp.fragment.HomeFragment
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore
import com.cyrivex.vpnapp.service.SstpVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

class ConnectionTest : AppDriver() {
    /**
     * Port 0 takes a free port. The handshake completes in the backlog of 1 without accept being
     * called, which is all the service's connect needs.
     */
    private fun listen(port: Int = 0) = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))

    /** Taps the only row and runs the service command it starts. */
    private fun tap(home: HomeFragment) {
        rows(home)[0].performClick()
        runStartedServices()
    }

    /** Starts the app with one profile on the listener and connects it from the list. */
    private fun connectedHome(server: ServerSocket): HomeFragment {
        VpnModelStore.add(SstpModel("office", "127.0.0.1", server.localPort), app)
        val home = home(startApp())
        tap(home)
        // Waits for the success that the background thread posts to run on the main looper.
        waitUntil { SstpVpnService.connectedName == "office" }
        return home
    }

    @Test
    fun connectShowsSuccessThenClosesDialogAndMarksRow() {
        listen().use { server ->
            val home = connectedHome(server)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(app.getString(R.string.vpn_success_text),
                dialog.findViewById<TextView>(R.id.textViewTextConnection).text)
            assertTrue((dialog.findViewById<ImageView>(R.id.imageButtonOkConnection).background as AnimationDrawable).isRunning)
            Thread.sleep(200)
            // From here the dialog must still show after 2000 ms of looper time and be gone 100 ms
            // later.
            idle(2000)
            assertTrue(dialog.isShowing)
            idle(100)
            assertFalse(dialog.isShowing)
            // The connected row's second line is the address formatted by the connected string.
            assertEquals("office / 127.0.0.1 (connected)", text(rows(home)[0]))
        }
    }

    @Test
    fun closeFrameBeforeAnyDialogIsIgnored() {
        startApp()
        // Passes if this broadcast, sent with no dialog showing, throws nothing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(VpnAction.ACTION_CLOSE_FRAME_CONNECT.getActionName()))
        idle()
    }

    @Test
    fun connectToClosedPortShowsErrorWithCloudOffIcon() {
        // The server is closed as soon as its port is read, so connecting to that port is refused.
        VpnModelStore.add(SstpModel("office", "127.0.0.1", listen().use { it.localPort }), app)
        tap(home(startApp()))
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(R.id.textViewTextConnection)
        // The refusal's exception text reaches the dialog through the message broadcast.
        waitUntil { message.text.contains("Connection refused") }
        val icon = dialog.findViewById<ImageView>(R.id.imageButtonOkConnection)
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(R.drawable.ic_cloud_off_24px, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun tapOnConnectedRowDisconnects() {
        listen().use { server ->
            val home = connectedHome(server)
            // The row was bound as connected, so this second tap calls onDisconnect.
            tap(home)
            idle()
            assertNull(SstpVpnService.connectedName)
            // A status line is state, name and message; the message is empty here, which leaves
            // the trailing space.
            assertEquals("DISCONNECTED office ", SstpVpnService.log.last())
            assertEquals("office / 127.0.0.1", text(rows(home)[0]))
        }
    }

    @Test
    fun modeZeroProfileConnectsTheAssetConfig() {
        // Uses a fixed port: the tapped row points at zero.example port 1, yet the test expects a
        // session named test to come up here and that profile to become current.
        listen(8443).use {
            VpnModelStore.add(SstpModel("zero", "zero.example", 1, mode = 0), app)
            tap(home(startApp()))
            waitUntil { SstpVpnService.connectedName == "test" }
            assertEquals("test", VpnModelStore.load(app)!!.name)
        }
    }

    @Test
    fun boundServiceAddsAndSetsProfilesAndReportsStates() {
        listen(8443).use {
            VpnModelStore.add(SstpModel("alpha", "alpha.example"), app)
            val home = home(startApp())
            assertEquals("alpha", home.profileName)
            val states = mutableListOf<String>()
            // Callbacks are shared across service instances, so states from the instance that runs
            // the started connect reach this callback, which was registered through the binder.
            home.service!!.registerStatusCallback(object : IStatusCallback.Stub() {
                override fun onStatus(id: String?, state: String, message: String, msImg: String?) {
                    states.add("$state $id")
                }
            })
            home.prepareVpnService(home.REQUEST_ADD_NEW)
            // The store lists profiles sorted by name, so alpha comes before nonEditable.
            assertEquals(listOf("alpha", "nonEditable"), home.service!!.profiles.map { it.name })
            home.profileName = "nonEditable"
            home.prepareVpnService(home.REQUEST_SET_PROFILE)
            runStartedServices()
            waitUntil { "CONNECTED nonEditable" in states }
            // Exactly these two states arrive, in this order, with no error between them.
            assertEquals(listOf("CONNECTING nonEditable", "CONNECTED nonEditable"), states)
        }
    }
}
