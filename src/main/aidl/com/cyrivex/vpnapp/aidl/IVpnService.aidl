package com.cyrivex.vpnapp.aidl;

import android.content.Intent;
import com.cyrivex.vpnapp.aidl.IStatusCallback;
import com.cyrivex.vpnapp.model.SstpModel;

interface IVpnService {
    Intent getPrepareIntent(String packageName);
    Intent prepareVPNService();
    List<SstpModel> getProfiles();
    void addProfile(String name, boolean editable, String config);
    void setConfig(String config);
    void setProfile(String name);
    void registerStatusCallback(IStatusCallback callback);
}
