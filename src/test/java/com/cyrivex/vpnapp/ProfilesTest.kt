package com.cyrivex.vpnapp

import android.widget.Button
import android.widget.EditText
import com.cyrivex.vpnapp.adapters.ListVPNAdapter
import com.cyrivex.vpnapp.aidl.VpnAction
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfilesTest : AppDriver() {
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
        assertEquals(listOf("home / home.example", "office / office.example"), rows(home(activity)).map(::text))
        assertEquals("office", VpnModelStore.load(app)!!.name)
        assertEquals(listOf("home / home.example", "office / office.example"), rows(home(startApp())).map(::text))
    }

    @Test
    fun tapOnRowConnectsItUnlessTheListIsBeingReplaced() {
        VpnModelStore.add(SstpModel("a", "10.0.0.1"), app)
        VpnModelStore.add(SstpModel("b", "10.0.0.2"), app)
        val home = home(startApp())
        val rows = rows(home)
        shadowOf(app).clearStartedServices()
        (home.recyclerView.adapter as ListVPNAdapter).setEditMode(true)
        rows[1].performClick()
        assertNull(shadowOf(app).nextStartedService)
        home.refreshList()
        rows(home)[1].performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(VpnAction.ACTION_CONNECT.getActionName(), started.action)
        assertEquals("10.0.0.2", started.getParcelableExtra<SstpModel>("VPN_SERVICE_OBJECT")!!.address)
    }
}
