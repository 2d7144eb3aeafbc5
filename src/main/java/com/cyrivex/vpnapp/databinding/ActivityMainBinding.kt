package com.cyrivex.vpnapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.cyrivex.vpnapp.R

/** Written by hand in place of the generated view binding of activity_main. */
class ActivityMainBinding(val root: View, val connectButton: Button) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated with no parent, so the root's XML layout params are not applied.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // Fails at once if the layout has no connectButton, since the field is non-null.
            return ActivityMainBinding(root, root.findViewById(R.id.connectButton))
        }
    }
}
