/*
 * Each action name gets the package prefix, e.g. com.cyrivex.vpnapp.ACTION_CONNECT, and is used
 * for service commands and local broadcasts.
 */
package com.cyrivex.vpnapp.aidl

enum class VpnAction {
    ACTION_CONNECT, ACTION_DISCONNECT, ACTION_SHOW_CONNECT, ACTION_MESSAGE_CONNECT,
    ACTION_CLOSE_FRAME_CONNECT;

    fun getActionName() = "com.cyrivex.vpnapp.$name"
}
