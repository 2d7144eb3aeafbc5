/*
 * Shows the VPN profile list through ListVPNAdapter and turns its connect and disconnect callbacks
 * into start commands for SstpVpnService. The fragment binds to that service in onStart and
 * unbinds in onStop. Once bound, it runs the service's prepare step, then loads profiles and
 * registers a status callback. Four local broadcast receivers are live only between onResume and
 * onPause and drive a status dialog. showConnectReceiver creates the dialog and dialogView, which
 * the message and close receivers then update. Both the connect paths and the prepare paths end in
 * onActivityResult, which sends ACTION_CONNECT with a model taken from the result data or from
 * VpnModelStore.
 */
package com.cyrivex.vpnapp.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.cyrivex.vpnapp.R
import com.cyrivex.vpnapp.adapters.ListVPNAdapter
import com.cyrivex.vpnapp.aidl.IStatusCallback
import com.cyrivex.vpnapp.aidl.IVpnService
import com.cyrivex.vpnapp.aidl.VpnAction
import com.cyrivex.vpnapp.listener.VpnListener
import com.cyrivex.vpnapp.model.SstpModel
import com.cyrivex.vpnapp.model.VpnModelStore
import com.cyrivex.vpnapp.model.VpnProfile
import com.cyrivex.vpnapp.service.SstpVpnService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class HomeFragment : Fragment(), VpnListener, Handler.Callback {

    /**
     * Tag for logging
     */
    val TAG = "HomeFragment"

    /**
     * List of vpn profiles
     */
    lateinit var recyclerView: RecyclerView

    /**
     * Field for dialog
     */
    private lateinit var dialogView: View

    /**
     * Field for dialog
     */
    private lateinit var dialog: MaterialDialog

    /**
     * Service
     */
    var service: IVpnService? = null

    /**
     * Requested Codes for different actions
     */
    val REQUEST_SETUP= 1
    /**
     * These request codes let onActivityResult tell apart the flows it finishes. The mode-1
     * connect in onConnect uses code 0, which matches none of them, so it goes straight to the
     * connect step.
     */
    val REQUEST_PREPARE = 2
    val REQUEST_SET_PROFILE = 3
    /**
     * This code is used only on the binding path. onActivityResult returns early for it, so
     * loading profiles never starts a connection.
     */
    private val REQUEST_LOAD_PROFILES = 7
    val REQUEST_ADD_NEW = 8

    /**
     * Name of the first vpn profile from the service
     */
    var profileName: String? = null

    /**
     * This handler is created in onStart on the main thread. statusCallback posts to it so that
     * status reports, which arrive on a binder thread, are handed to handleMessage.
     */
    private var handler: Handler? = null
    /**
     * Every status message is sent with this what value, 0.
     */
    private var messageId = 0

    /**
     * Show success state in the status dialog and close it after a delay
     */
    var closeFrameReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // As in messageReceiver, a broadcast that comes before any dialog is shown is ignored.
            if (!this@HomeFragment::dialogView.isInitialized) return
            // Switches the dialog text to the success string and swaps the spinner for the
            // animated check icon.
            dialogView.findViewById<TextView>(R.id.textViewTextConnection).text =
                getString(R.string.vpn_success_text)
            val imageView = dialogView.findViewById<ImageView>(R.id.imageButtonOkConnection)
            imageView.setBackgroundResource(R.drawable.ic_check_animation)
            // The cast needs ic_check_animation to be an animation-list drawable; any other
            // drawable type throws ClassCastException here.
            var frameAnimation = imageView.background as AnimationDrawable
            dialogView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            dialogView.findViewById<ImageView>(R.id.imageButtonOkConnection).visibility =
                View.VISIBLE
            frameAnimation.start()
            // The dismissal is posted to the main looper with a 2100 ms delay. The check animation
            // therefore plays for about 2.1 s, and dialog.dismiss still runs on the UI thread even
            // though the post comes from the worker thread.
            Thread { scheduleDismiss() }.start()
        }

        /** Close dialog after some time
         */
        private fun scheduleDismiss() {
            Handler(Looper.getMainLooper()).postDelayed({
                dismissDialog()
            }, 2100)
        }

        private fun dismissDialog() {
            // If the fragment has been detached by the time the delay ends, the dialog is left as
            // it is.
            if (activity != null)
                dialog.dismiss()
        }
    }

    /**
     * Show connection message in the status dialog and refresh the list
     */
    var messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The dialog is updated only if one has been shown before. The text comes from the
            // broadcast extra, so a missing extra leaves the text empty.
            if (this@HomeFragment::dialogView.isInitialized) {
                dialogView.findViewById<TextView>(R.id.textViewTextConnection).text =
                    intent.getStringExtra("com.cyrivex.vpnapp.VALUE_MESSAGE_CONNECT")
                dialogView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                dialogView.findViewById<ImageView>(R.id.imageButtonOkConnection).visibility =
                    View.VISIBLE
                dialogView.findViewById<ImageView>(R.id.imageButtonOkConnection)
                    .setImageResource(R.drawable.ic_cloud_off_24px)
            }
            // The list is rebuilt whether or not a dialog exists.
            refreshList()
        }
    }

    /**
     * Show connection status dialog
     */
    var showConnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The dialog is built on the hosting activity rather than the receiver's context. If
            // the fragment is detached, no dialog is created and dialogView keeps its previous
            // value.
            val context = activity
            if(context != null) {
                dialog = MaterialDialog(context)
                    .customView(R.layout.dialog_status_layout)
                dialog.show()
                // dialogView is assigned only after show(), and the message and close receivers
                // read their views from it.
                dialogView = dialog.getCustomView()
            }
        }
    }

    /**
     * Update list of vpn profile
     */
    private var updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshList()
        }
    }

    /**
     * When change status of connection
     */
    private val statusCallback: IStatusCallback = object : IStatusCallback.Stub() {
        // State and message are joined with "|", so state "CONNECTED" with message "ok" becomes
        // "CONNECTED|ok". The id and msImg values are dropped.
        override fun onStatus(id: String?, state: String, message: String, msImg: String?) {
            Message.obtain(
                handler,
                messageId,
                "$state|$message"
            ).sendToTarget()
        }
    }

    /**
     * Connect to service
     */
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Every later service!! call depends on this assignment and throws if it runs before
            // binding or after a disconnect.
            this@HomeFragment.service = IVpnService.Stub.asInterface(service)
            try {
                // When no prepare intent is needed, the result path runs straight away with
                // RESULT_OK, so profiles load and the callback is registered just as they would
                // after user consent; no connect is started.
                var intent = this@HomeFragment.service!!.getPrepareIntent(activity!!.packageName)
                if(intent != null)
                    startActivityForResult(intent, REQUEST_LOAD_PROFILES)
                else
                    onActivityResult(REQUEST_LOAD_PROFILES, Activity.RESULT_OK, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Clearing the reference makes later service!! calls throw until the service binds
            // again.
            service = null
        }
    }

    /**
     * Unregistering here pairs with registering in onResume, so any broadcast sent while the
     * fragment is paused is lost.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(closeFrameReceiver)
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(messageReceiver)
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(showConnectReceiver)
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(updateReceiver)
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            closeFrameReceiver,
            IntentFilter(VpnAction.ACTION_CLOSE_FRAME_CONNECT.getActionName()))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            messageReceiver,
            IntentFilter(VpnAction.ACTION_MESSAGE_CONNECT.getActionName()))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            showConnectReceiver,
            IntentFilter(VpnAction.ACTION_SHOW_CONNECT.getActionName()))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            updateReceiver,
            IntentFilter("INTENT_UPDATE_FRAGMENT"))
    }

    override fun onStart() {
        super.onStart()
        handler = Handler(this)
        // BIND_AUTO_CREATE starts the service if it is not already running. The unbind in onStop
        // must stay paired with this bind.
        requireContext().bindService(Intent(context, SstpVpnService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        requireContext().unbindService(serviceConnection)
    }

    fun loadProfiles() {
        try {
            val profiles: List<VpnProfile> = service!!.profiles
            var listing = "List:"
            // Math.min caps the loop at the first five profiles and keeps subList within bounds;
            // an empty list yields subList(0, 0).
            for (p in profiles.subList(0, Math.min(5, profiles.size))) listing =
                """
                $listing${p.address}:${p.name}
                
                """.trimIndent()
            if (profiles.size > 5) listing += "\n And some profiles...."
            // The first profile's name is used later for REQUEST_SET_PROFILE. An empty list keeps
            // the previous value, which may be null.
            if (profiles.size > 0) profileName = profiles[0].name
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun prepareVpnService(requestCode :Int) {
        // A null intent means no user consent is needed, so the same result path runs at once with
        // RESULT_OK and no data.
        val intent: Intent? = service!!.prepareVPNService()
        if (intent != null)
            startActivityForResult(intent, requestCode)
        else
            onActivityResult(requestCode, Activity.RESULT_OK, null)
    }

    fun loadConfig(add_profile : Boolean) {
        try {
            // Reads the whole asset, appending "\n" after each line. It then sends the text either
            // as a new profile named "nonEditable" or as the service config. An IO or remote
            // failure is only printed, and nothing is sent to the service.
            val input: InputStream = requireActivity().assets.open("test.conf")
            val reader = BufferedReader(InputStreamReader(input))
            var line: String? = ""
            val buffer = StringBuilder()
            // also assigns the line that was read before the null check, so the loop ends at end
            // of stream.
            while (reader.readLine().also { line = it } != null) {
                buffer.append(line).append("\n")
            }
            reader.close()
            input.close()
            if (add_profile)
                service!!.addProfile("nonEditable", false, buffer.toString())
            else
                service!!.setConfig(buffer.toString())
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds an explicit start intent carrying the model under "VPN_SERVICE_OBJECT", where data
     * may be null. If the fragment is detached, context is null and no command is sent.
     */
    fun sendServiceAction(action: VpnAction, data: SstpModel?) {
        val vpn = Intent(context, SstpVpnService::class.java).apply {
            putExtra("VPN_SERVICE_OBJECT", data)
            setAction(action.getActionName())
        }
        context?.startService(vpn)
    }

    fun refreshList() {
        // The fragment must be attached and onCreateView must have run. A fresh ListVPNAdapter
        // replaces the current one so the list is rebuilt from scratch; with a null context,
        // newAdapter!! throws.
        val adapter = recyclerView.adapter as ListVPNAdapter
        adapter.setEditMode(true)
        val newAdapter = context?.let { ListVPNAdapter(it, this) }
        newAdapter!!.notifyDataSetChanged()
        recyclerView.adapter = newAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_home, container, false)
        recyclerView = root.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter is set only when the fragment has a context.
        val adapter = context?.let { ListVPNAdapter(it, this) }
        if(adapter != null) recyclerView.adapter = adapter
        return root
    }

    override fun onDisconnect(model: SstpModel) {
        sendServiceAction(VpnAction.ACTION_DISCONNECT, model)
    }

    override fun onConnect(model: SstpModel) {
        // Mode 1 asks for system VPN consent directly. The model is saved to VpnModelStore first,
        // so the result path can reload it when the result carries no data.
        if(model.mode == 1) {
            val intent = VpnService.prepare(
                context

            )
            if (intent != null) {
                VpnModelStore.save(model, context)
                startActivityForResult(intent, 0, null)
            } else
                onActivityResult(0, Activity.RESULT_OK, Intent().apply {
                    putExtra("VPN_SERVICE_OBJECT", model)
                })
        }
        else prepareVpnService(REQUEST_PREPARE)
    }

    override fun handleMessage(msg: Message): Boolean {
        // Every message is reported as handled, including the status text posted by
        // statusCallback.
        if (msg.what == messageId) {
            return true
        }
        return true
    }

    /**
     * Every OK result but the profile load on binding ends by sending a connect action, using the
     * model from the intent extra when data is present and otherwise the one stored in
     * VpnModelStore.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not OK are ignored entirely, so no connect is sent.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PREPARE) {
                loadConfig(false)
            }
            if (requestCode == REQUEST_SET_PROFILE) {
                try {
                    // profileName comes from loadProfiles and is null if no profile has been
                    // loaded.
                    service!!.setProfile(profileName)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            if (requestCode == REQUEST_LOAD_PROFILES) {
                loadProfiles()
                try {
                    service!!.registerStatusCallback(statusCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                // Returning here skips the connect step, because this path only finishes binding.
                return
            }
            if (requestCode == REQUEST_ADD_NEW) {
                loadConfig(true)
            }
            // When data is present, it must carry an SstpModel under "VPN_SERVICE_OBJECT";
            // otherwise the !! throws.
            if(data != null) sendServiceAction(VpnAction.ACTION_CONNECT, data.getParcelableExtra<SstpModel>(
                "VPN_SERVICE_OBJECT"
            )!!)
            else {
                // Without result data, the connect uses the model last saved by onConnect.
                sendServiceAction(VpnAction.ACTION_CONNECT, VpnModelStore.load(context))
            }
        }
    }
}
