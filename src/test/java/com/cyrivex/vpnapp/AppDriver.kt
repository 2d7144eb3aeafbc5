/*
 * Runs the app in Robolectric tests. startApp binds the activity to a real service instance and
 * launches the manifest's launcher activity, runStartedServices executes the recorded service
 * commands, and idle and waitUntil drive the paused main looper. Every launched activity is torn
 * down after each test.
 */
package com.cyrivex.vpnapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivex.vpnapp.activity.MainActivity
import com.cyrivex.vpnapp.fragment.HomeFragment
import com.cyrivex.vpnapp.service.SstpVpnService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Runs the app as a user would under Robolectric: service bound, started services run. */
@RunWith(RobolectricTestRunner::class)
abstract class AppDriver {
    val app: Application = RuntimeEnvironment.getApplication()
    val controllers = mutableListOf<ActivityController<out MainActivity>>()

    /**
     * Clears the companion state so one test's connection and log do not carry into the next. A
     * null prepare result means no consent screen is asked for.
     */
    @Before
    fun resetService() {
        SstpVpnService.connectedName = null
        SstpVpnService.log.clear()
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun closeApp() = controllers.forEach { it.pause().stop().destroy() }

    /** Starts the launcher activity that the manifest names. */
    fun startApp(): MainActivity {
        // onBind with an intent that has no action returns the app's binder, which then answers
        // any bindService for this component.
        val service = Robolectric.buildService(SstpVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SstpVpnService::class.java), service.onBind(Intent()))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java), launch).setup()
        controllers.add(controller)
        idle()
        return controller.get()
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun home(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.container) as HomeFragment

    /** The list's rows after a layout pass. */
    fun rows(home: HomeFragment): List<View> {
        val list: RecyclerView = home.recyclerView
        // RecyclerView creates rows only in a layout pass, so the list is measured and laid out at
        // 480 by 800. Rows beyond that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(row: View) = row.findViewById<TextView>(android.R.id.text1).text.toString() + " / " +
        row.findViewById<TextView>(android.R.id.text2).text

    /** Runs each service command the app started, as the system would. */
    fun runStartedServices() {
        while (true) {
            // A command may start further services, so the loop runs until none are left, giving
            // each command a fresh service instance.
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(SstpVpnService::class.java, intent).create().startCommand(0, 1)
        }
    }

    fun waitUntil(condition: () -> Boolean) {
        // The connect result comes from a real background thread. Each try runs due main-looper
        // tasks and then sleeps 25 ms, giving up after 200 tries, about 5 seconds of sleeping.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met in time")
    }
}
