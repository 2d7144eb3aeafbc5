package com.cyrivex.vpnapp.model;

parcelable SstpModel;
