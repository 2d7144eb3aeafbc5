/*
 * Edits a profile: the fields start filled from the current stored profile, and Save stores their
 * values as a profile, makes it current and pops the back stack.
 */
package com.cyrivex.vpnapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.cyrivex.vpnapp.R
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore

class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_settings, container, false)
        // The order of these ids must match both the value list below and the indices read on
        // save.
        val fields = listOf(R.id.editName, R.id.editHost, R.id.editPort, R.id.editUsername,
            R.id.editPassword).map { root.findViewById<EditText>(it) }
        VpnModelStore.load(context)?.run {
            listOf(name, address, port.toString(), username, password)
                .forEachIndexed { i, value -> fields[i].setText(value) }
        }
        root.findViewById<Button>(R.id.buttonSave).setOnClickListener {
            val v = fields.map { it.text.toString() }
            // A port that is not a number becomes 443 and mode is always 1. The name is the store
            // key, so changing it adds a profile beside the old one.
            VpnModelStore.save(SstpModel(v[0], v[1], v[2].toIntOrNull() ?: 443, v[3], v[4], 1), context)
            fragmentManager?.popBackStack()
        }
        return root
    }
}
