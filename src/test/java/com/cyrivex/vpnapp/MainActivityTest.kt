/*
 * Checks the main screen end to end: title, button and empty list on first start, menu screens
 * surviving recreation, the consent path of the connect button, the log view, settings persisting
 * across a restart, and row taps in edit mode.
 */
package com.cyrivex.vpnapp

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.cyrivex.vpnapp.adapters.ListVPNAdapter
import com.cyrivex.vpnapp.aidl.VpnAction
import com.cyrivex.vpnapp.fragment.HomeFragment
import com.cyrivex.vpnapp.fragment.LogFragment
import com.cyrivex.vpnapp.fragment.SettingsFragment
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore
import com.cyrivex.vpnapp.service.SstpVpnService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class MainActivityTest : AppDriver() {
    @Test
    fun startShowsTitleButtonAndEmptyList() {
        val activity = startApp()
        // The expected title ends in a space.
        assertEquals("VPN App ", activity.title)
        assertTrue(activity.findViewById<Button>(R.id.connectButton).isShown)
        // No profiles are stored at the start of a test, so the list has no items.
        assertEquals(0, home(activity).recyclerView.adapter!!.itemCount)
    }

    @Test
    fun menuOpensSettingsAndLogThatStayOnRotationAndBackReturnsToList() {
        startApp()
        for ((item, fragment) in listOf(R.id.action_settings to SettingsFragment::class.java,
                R.id.action_show_log to LogFragment::class.java)) {
            shadowOf(controllers[0].get()).clickMenuItem(item)
            // Runs the fragment transaction posted by the menu item.
            idle()
            // Recreating the activity acts as a configuration change such as rotation, and the
            // same fragment must come back in the container.
            val activity = controllers[0].recreate().get()
            assertTrue(fragment.isInstance(activity.supportFragmentManager.findFragmentById(R.id.container)))
            activity.onBackPressed()
            idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        }
    }

    @Test
    fun connectButtonConnectsCurrentProfileAfterConsent() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val activity = startApp()
            // Saving also makes this profile current, and the current profile is what the button
            // connects.
            VpnModelStore.save(SstpModel("office", "127.0.0.1", server.localPort), activity)
            // A non-null prepare result makes VpnController ask for consent instead of starting
            // the service at once.
            ShadowVpnService.setPrepareResult(Intent("consent"))
            activity.findViewById<Button>(R.id.connectButton).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(17845, request.requestCode)
            // Delivers an OK consent result to the activity, which must then start the connect
            // command.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            runStartedServices()
            waitUntil { SstpVpnService.connectedName == "office" }
        }
    }

    @Test
    fun showLogListsConnectionSteps() {
        // The port comes from a closed server, so the connect is refused and the log gets
        // CONNECTING, then ERROR.
        val port = ServerSocket(0).use { it.localPort }
        val activity = startApp()
        home(activity).onConnect(SstpModel("office", "127.0.0.1", port))
        runStartedServices()
        waitUntil { SstpVpnService.log.size == 2 }
        shadowOf(activity).clickMenuItem(R.id.action_show_log)
        idle()
        val log = ((activity.supportFragmentManager.findFragmentById(R.id.container)!!.view as ScrollView)
            .getChildAt(0) as TextView).text
        assertTrue(log.toString(), log.startsWith("CONNECTING office 127.0.0.1:$port\nERROR office java.net.ConnectException"))
    }

    @Test
    fun settingsSavesProfilesThatStayAfterRestart() {
        assertNull(VpnModelStore.load(app))
        val activity = startApp()
        for (name in listOf("home", "office")) {
            shadowOf(activity).clickMenuItem(R.id.action_settings)
            idle()
            listOf(R.id.editName to name, R.id.editHost to "$name.example", R.id.editPort to "4433",
                R.id.editUsername to "user", R.id.editPassword to "secret")
                .forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }
            activity.findViewById<Button>(R.id.buttonSave).performClick()
            idle()
        }
        // Rows are sorted by name, and the profile saved last is the current one.
        assertEquals(listOf("home / home.example", "office / office.example"), rows(home(activity)).map(::text))
        assertEquals("office", VpnModelStore.load(app)!!.name)
        // A second launch reads the same stored profiles.
        assertEquals(listOf("home / home.example", "office / office.example"), rows(home(startApp())).map(::text))
        runStartedServices()
        // Saving profiles and relaunching starts no connection, so no status line was logged.
        assertEquals(listOf<String>(), SstpVpnService.log)
    }

    @Test
    fun tapOnRowConnectsItUnlessTheListIsBeingReplaced() {
        VpnModelStore.add(SstpModel("a", "a.example"), app)
        VpnModelStore.add(SstpModel("b", "b.example"), app)
        val home = home(startApp())
        val rows = rows(home)
        // Drops the service starts recorded so far, so the next one found can only come from a
        // tap.
        shadowOf(app).clearStartedServices()
        (home.recyclerView.adapter as ListVPNAdapter).setEditMode(true)
        rows[1].performClick()
        assertNull(shadowOf(app).nextStartedService)
        home.refreshList()
        // After refreshList the list is laid out again, and a tap on row b starts the connect
        // command carrying that profile.
        rows(home)[1].performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(VpnAction.ACTION_CONNECT.getActionName(), started.action)
        assertEquals("b.example", started.getParcelableExtra<SstpModel>("VPN_SERVICE_OBJECT")!!.address)
    }
}
