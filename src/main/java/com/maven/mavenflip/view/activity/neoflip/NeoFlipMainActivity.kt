/*
 * Puts the home fragment into fragmentContent on first creation only. After recreation the
 * fragment manager restores it, and adding it again would stack a second copy.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment

/** The v1 start: hosts NeoFlipHomeFragment. */
class NeoFlipMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, NeoFlipHomeFragment()).commit()
        }
    }
}
