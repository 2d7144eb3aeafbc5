/*
 * Receives row taps: onConnect for a row that is not connected, onDisconnect for the connected
 * one.
 */
package com.cyrivex.vpnapp.listener

import com.cyrivex.vpnapp.model.SstpModel

interface VpnListener {
    fun onConnect(model: SstpModel)
    fun onDisconnect(model: SstpModel)
}
