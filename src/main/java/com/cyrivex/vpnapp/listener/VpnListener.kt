package com.cyrivex.vpnapp.listener

import com.cyrivex.vpnapp.model.SstpModel

interface VpnListener {
    fun onConnect(service: SstpModel)
    fun onDisconnect(service: SstpModel)
}
