/*
 * Keeps profiles in private shared preferences: one entry per profile, keyed by the prefix plus
 * its name and holding its config text, and one entry naming the current profile. Storing under an
 * existing name replaces that profile, and a null context throws.
 */
package com.cyrivex.vpnapp.model

import android.content.Context

/** Profiles kept as config text by name, and the name of the current one. */
object VpnModelStore {
    private const val PROFILE = "profile:"
    private const val CURRENT = "current"

    private fun prefs(context: Context?) =
        context!!.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE)

    fun add(model: SstpModel, context: Context?) =
        prefs(context).edit().putString(PROFILE + model.name, model.toConfig()).apply()

    fun save(model: SstpModel, context: Context?) {
        add(model, context)
        setCurrent(model.name, context)
    }

    fun setCurrent(name: String?, context: Context?) =
        prefs(context).edit().putString(CURRENT, name).apply()

    /**
     * Null when no current name is set or when that name matches no stored profile.
     */
    fun load(context: Context?): SstpModel? = prefs(context).getString(CURRENT, null)
        ?.let { prefs(context).getString(PROFILE + it, null) }?.let { SstpModel.fromConfig(it) }

    fun all(context: Context?): List<SstpModel> = prefs(context).all
        .filterKeys { it.startsWith(PROFILE) }.values.map { SstpModel.fromConfig(it as String) }
        .sortedBy { it.name }
}
