/*
 * Holds one profile and converts it to config text and back. Parcelling writes only that text, so
 * a model passes through intents by way of toConfig and fromConfig.
 */
package com.cyrivex.vpnapp.model

import android.os.Parcel
import android.os.Parcelable

typealias VpnProfile = SstpModel

/** A VPN profile; its config text is one `key=value` line a field. */
class SstpModel(var name: String = "", var address: String = "", var port: Int = 443,
                var username: String = "", var password: String = "", var mode: Int = 1) : Parcelable {

    fun toConfig() = "name=$name\naddress=$address\nport=$port\nusername=$username\npassword=$password\nmode=$mode\n"

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toConfig())

    override fun describeContents() = 0

    companion object {
        /**
         * Only lines with an equals sign are kept, each split at its first one with both sides
         * trimmed, so password=a=b gives a=b. A later duplicate key wins, and a missing or
         * non-numeric port or mode becomes 443 or 1.
         */
        fun fromConfig(config: String): SstpModel {
            val values = config.lines().filter { "=" in it }
                .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim() }
            return SstpModel(values["name"] ?: "", values["address"] ?: "",
                values["port"]?.toIntOrNull() ?: 443, values["username"] ?: "",
                values["password"] ?: "", values["mode"]?.toIntOrNull() ?: 1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<SstpModel> {
            override fun createFromParcel(source: Parcel) = fromConfig(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<SstpModel>(size)
        }
    }
}
