/*
 * Shows each stored profile as a two-line row, with the name first and then the address, which
 * carries the connected text when the profile's name equals the service's connected name. A tap
 * becomes an onConnect or onDisconnect call on the listener unless edit mode is on. The profile
 * list is read once when the adapter is built, so profiles stored later appear only in a new
 * adapter.
 */
package com.cyrivex.vpnapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivex.vpnapp.R
import com.cyrivex.vpnapp.listener.VpnListener
import com.cyrivex.vpnapp.model.VpnModelStore
import com.cyrivex.vpnapp.service.SstpVpnService

class ListVPNAdapter(val context: Context, val listener: VpnListener) :
    RecyclerView.Adapter<ListVPNAdapter.ViewHolder>() {

    private val models = VpnModelStore.all(context)
    private var editMode = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    override fun getItemCount() = models.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = models[position]
        // This is fixed when the row is bound, so a tap after the service's state changes still
        // uses it until the row is bound again.
        val connected = model.name == SstpVpnService.connectedName
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = model.name
        holder.itemView.findViewById<TextView>(android.R.id.text2).text =
            if (connected) context.getString(R.string.vpn_connected, model.address) else model.address
        holder.itemView.setOnClickListener {
            // editMode is read at tap time, not bind time, so setEditMode also affects rows that
            // are already bound.
            if (!editMode) {
                if (connected) listener.onDisconnect(model) else listener.onConnect(model)
            }
        }
    }
}
