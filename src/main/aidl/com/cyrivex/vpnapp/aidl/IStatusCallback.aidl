package com.cyrivex.vpnapp.aidl;

interface IStatusCallback {
    void onStatus(String id, String state, String message, String msImg);
}
