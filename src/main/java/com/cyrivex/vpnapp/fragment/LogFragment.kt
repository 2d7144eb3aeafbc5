/*
 * Shows the service's log in a scrolling text view, one entry per line. The text is read once when
 * the view is made, so later entries appear only when it is made again.
 */
package com.cyrivex.vpnapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyrivex.vpnapp.service.SstpVpnService

class LogFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View = ScrollView(context).apply {
        addView(TextView(context).apply { text = SstpVpnService.log.joinToString("\n") })
    }
}
