/*
 * Waits for the sticky EventUpdatedCompleted that the app posts after loading, then shows the home
 * if the store holds any publication. showFragment puts other screens in its place on the back
 * stack. The up arrow hides once that stack empties and otherwise acts as back.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2HomeFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The v2 start: shows the home once the store holds publications, and other screens in its place. */
class NeoFlip2MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_main)
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        // A sticky subscriber receives an event posted earlier as soon as it registers, so a load
        // that ended before this activity started still shows the home.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: EventUpdatedCompleted?) {
        // This skips when a fragment is already there, such as one restored after recreation. With
        // no publication stored, the screen stays empty.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContent) == null &&
            (application as MavenFlipApp).datasourcereadonly.allPublish.isNotEmpty()
        ) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, NeoFlip2HomeFragment()).commit()
        }
    }

    /** Shows the fragment in the home's place; back returns to the home. */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, fragment).addToBackStack(null).commit()
    }

    fun setNavigationBack() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
