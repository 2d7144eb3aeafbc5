/*
 * Starts the service with the current stored profile. If VpnService.prepare returns a consent
 * intent, the user is asked first with request code 17845, and the result must reach
 * handleActivityResult. With no current profile the extra is null and the service ignores the
 * command.
 */
package com.cyrivex.vpnapp.controller

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.cyrivex.vpnapp.aidl.VpnAction
import com.cyrivex.vpnapp.model.VpnModelStore
import com.cyrivex.vpnapp.service.SstpVpnService

class VpnController {

    fun connect(activity: Activity) {
        val intent = VpnService.prepare(activity)
        if (intent != null) activity.startActivityForResult(intent, 17845)
        else handleActivityResult(null, activity)
    }

    fun handleActivityResult(data: Intent?, activity: Activity) {
        activity.startService(Intent(activity, SstpVpnService::class.java)
            .setAction(VpnAction.ACTION_CONNECT.getActionName())
            .putExtra("VPN_SERVICE_OBJECT", VpnModelStore.load(activity)))
    }
}
