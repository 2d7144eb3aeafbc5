package com.cyrivex.vpnapp

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.cyrivex.vpnapp.fragment.HomeFragment
import com.cyrivex.vpnapp.fragment.LogFragment
import com.cyrivex.vpnapp.fragment.SettingsFragment
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore
import com.cyrivex.vpnapp.service.SstpVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket

class MainActivityTest : AppDriver() {
    @Test
    fun startShowsTitleButtonAndEmptyList() {
        val activity = startApp()
        assertEquals("VPN App ", activity.title)
        assertTrue(activity.findViewById<Button>(R.id.connectButton).isShown)
        assertEquals(0, home(activity).recyclerView.adapter!!.itemCount)
    }

    @Test
    fun menuOpensSettingsAndLogAndBackReturnsToList() {
        val activity = startApp()
        for ((item, fragment) in listOf(R.id.action_settings to SettingsFragment::class.java,
                R.id.action_show_log to LogFragment::class.java)) {
            shadowOf(activity).clickMenuItem(item)
            idle()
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
            VpnModelStore.save(SstpModel("office", "127.0.0.1", server.localPort), activity)
            ShadowVpnService.setPrepareResult(Intent("consent"))
            activity.findViewById<Button>(R.id.connectButton).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(17845, request.requestCode)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            runStartedServices()
            waitUntil { SstpVpnService.connectedName == "office" }
        }
    }

    @Test
    fun showLogListsConnectionSteps() {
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
}
