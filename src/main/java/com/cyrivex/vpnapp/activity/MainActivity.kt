/*
 * Hosts a connect button above a fragment container and shows the home fragment in that container
 * on first creation. Menu items swap in a new settings or log fragment and push it onto the back
 * stack. The button hands the connect work to VpnController. When the activity gets an OK result
 * for request code 17845, it passes that result back to the same controller.
 */
package com.cyrivex.vpnapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.cyrivex.vpnapp.R
import com.cyrivex.vpnapp.controller.VpnController
import com.cyrivex.vpnapp.databinding.ActivityMainBinding
import com.cyrivex.vpnapp.fragment.HomeFragment
import com.cyrivex.vpnapp.fragment.LogFragment
import com.cyrivex.vpnapp.fragment.SettingsFragment

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    /**
     * Each activity instance builds its own VpnController, so recreating the activity also
     * replaces the controller.
     */
    var vpnController: VpnController = VpnController()

    private fun onConnectClick(view: View){
        vpnController.connect(this)
    }

    /**
     * The listener forwards the clicked view to onConnectClick, which ignores it and only triggers
     * the controller's connect.
     */
    fun createClickListener(): View.OnClickListener {
        return View.OnClickListener { view ->
            onConnectClick(view)
        }
    }

    /**
     * An active value of 0 picks homeFragment and any other value picks settingsFragment. The
     * replace is not added to the back stack, so Back cannot return to what it replaced.
     */
    fun showFragment(fm: FragmentManager, homeFragment: HomeFragment,
                     settingsFragment: SettingsFragment, active: Int) {
        fm.beginTransaction().replace(
            findViewById<FrameLayout>(R.id.container).id,
            if (active == 0) homeFragment else settingsFragment).commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only an OK result for request code 17845 reaches the controller. Super is still called
        // for every result, so requests that a fragment started, such as HomeFragment's, are
        // delivered back to that fragment.
        if(requestCode == 17845 && resultCode == RESULT_OK) {
            vpnController.handleActivityResult(data, this)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "VPN App "
        val fm: FragmentManager = supportFragmentManager
        val homeFragment = HomeFragment()
        val settingsFragment = SettingsFragment()

        binding.connectButton.setOnClickListener(createClickListener())

        // 0 selects the home fragment in showFragment; a recreated activity keeps its restored one.
        var active = 0 // fragment main

        if (savedInstanceState == null) showFragment(fm, homeFragment, settingsFragment, active)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_settings -> {
                // Each selection creates a new SettingsFragment, and the back stack entry lets
                // Back restore the fragment it replaced.
                supportFragmentManager.beginTransaction().replace(
                    findViewById<FrameLayout>(R.id.container).id, SettingsFragment()
                ).addToBackStack("main").commit()
                return true
            }
            R.id.action_show_log -> {
                // Works the same way with a fresh LogFragment, recorded on the back stack under
                // the name "log".
                supportFragmentManager.beginTransaction().replace(
                    findViewById<FrameLayout>(R.id.container).id, LogFragment()
                ).addToBackStack("log").commit()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
