/*
 * Shows one issue's subjects in a single content container, starting with a
 * NeoFlipSubjectListFragment built from the date of the "issue" extra. The custom toolbar shows
 * that date as its title and has buttons for back, favorite, share, opening the edition and
 * changing text size. Back goes through checkBack. When the container holds a
 * NeoFlipSubjectFragment, the list is rebuilt with a fromDetail flag; otherwise the default back
 * handling runs. The size level is kept in sizePlus and pushed to whichever fragment is in the
 * container.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment

import java.util.Date

class NeoFlipSubjectActivity : AppCompatActivity() {

    /**
     * The size buttons here only ever set sizePlus to 0 or to this value, so they work as a
     * two-state toggle rather than a stepped scale.
     */
    private val maxSizePlus = 3
    var sizePlus = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_subject)

        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.view_neoflip_subject_toolbar)
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        )

        setListeners()

        setContainerDefault(false)
    }

    private fun setContainerDefault(fromDetail: Boolean) {
        // Arguments are built only when the activity has extras. The issue's data field goes in as
        // "date", and "fromDetail" is added only on the way back from a subject, so on a fresh
        // start it is absent. Without extras no fragment is placed.
        val bundle: Bundle? = if (intent != null && intent.extras != null) {
            val issue = intent!!.extras!!.getSerializable("issue") as Issue
            val args = Bundle()
            args.putLong("date", issue.data)
            if (fromDetail) {
                args.putBoolean("fromDetail", true)
            }
            args
        } else {
            null
        }

        val listFragment: Fragment? =
            if (bundle != null) NeoFlipSubjectListFragment() else null
        if (listFragment != null) {
            listFragment.arguments = bundle
            // The replace is committed without addToBackStack, so the system back stack never
            // holds the previous fragment; that is why back navigation goes through checkBack.
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentContent, listFragment)
            transaction.commit()
        }
    }

    /**
     * Puts any fragment into the same container, also without a back stack entry. After this,
     * checkBack and the size buttons act on the new fragment, and the size buttons cast it to
     * NeoFlipSubjectListFragment unless it is a NeoFlipSubjectFragment.
     */
    fun setContainer(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContent, fragment)
        transaction.commit()
    }

    private fun checkBack() {
        // fragments[0] is taken as the fragment now in the container, since each transaction shown
        // replaces that single container.
        val currentFragment = supportFragmentManager.fragments[0]
        if (currentFragment is NeoFlipSubjectFragment) {
            setContainerDefault(true)
        } else {
            // When this runs from the toolbar button, the back callback is still enabled, so the
            // call passes through handleOnBackPressed once more. That disables the callback and
            // comes back here, and only then reaches the default handling.
            onBackPressed()
        }
    }

    private fun setListeners() {
        val issue = intent.extras!!.getSerializable("issue") as Issue

        onBackPressedDispatcher.addCallback(
            object :OnBackPressedCallback(true){
                override fun handleOnBackPressed() {
                    // Disabled while checkBack runs so its onBackPressed call reaches the default
                    // handling instead of landing in this callback again; enabled again after it,
                    // for the next back.
                    isEnabled=false
                    checkBack()
                    isEnabled=true
                }
            }
        )

        val imgBack = findViewById<ImageView>(R.id.imgBack)
        imgBack?.setOnClickListener {
            checkBack()
        }

        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        // Date reads issue.data as epoch milliseconds.
        txtTitle?.text = DateUtil.formatFullDate(Date(issue.data))

        val txtStatus = findViewById<TextView>(R.id.txtStatus)
        txtStatus?.text = getString(R.string.app_name)

        val imgFavorite = findViewById<ImageView>(R.id.imgFavorite)
        if (imgFavorite != null) {
            // Favorites are keyed by the publication's cd, found through issue.idPublish, together
            // with the issue's ed.
            val datasource = (application as MavenFlipApp).datasourcereadonly
            val publish = datasource.getPublish(issue.idPublish)
            val favorite = datasource.isFavorite(
                publish.cd,
                issue.ed
            )
            imgFavorite.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    if (!favorite) R.drawable.ic_neoflip_star else R.drawable.ic_neoflip_favorite_selected
                )
            )
            // The click asks the data source again instead of reusing favorite, so the icon
            // follows the stored state after any number of toggles.
            imgFavorite.setOnClickListener {
                if (datasource.isFavorite(publish.cd, issue.ed)) {
                    datasource.deleteFavorite(publish.cd, issue.ed)
                    imgFavorite.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_neoflip_star
                        )
                    )
                } else {
                    datasource.insertFavorite(
                        publish.cd,
                        issue.ed,
                        -1,
                        issue.capaedicao,
                        issue.data,
                        issue.titulo
                    )
                    imgFavorite.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_neoflip_favorite_selected
                        )
                    )
                }
            }
        }

        val imgShare = findViewById<ImageView>(R.id.imgShare)
        imgShare?.setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(
                Intent.EXTRA_TEXT,
                resources.getString(R.string.otherMsg) + " " + issue.linkshare
            )
            startActivity(Intent.createChooser(share, "Share using generico"))
        }

        val imgEdition = findViewById<ImageView>(R.id.imgEdition)
        imgEdition?.setOnClickListener {
            val intent = Intent(this, NeoFlip2EditionActivity::class.java)
            val bundle = Bundle()
            bundle.putString("ed", issue.ed)
            bundle.putString("cd", issue.cd)
            intent.putExtras(bundle)
            // REORDER_TO_FRONT brings an existing NeoFlip2EditionActivity in this task to the
            // front instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
        }

        val imgLessSize = findViewById<ImageView>(R.id.imgLessSize)
        imgLessSize?.setOnClickListener {
            // Acts only when enlarged: from 3 it drops straight to 0 and tells the current
            // fragment. At 0, a tap does nothing.
            if (sizePlus > 0) {
                sizePlus = 0
                val currentFragment = supportFragmentManager.fragments[0]
                if (currentFragment is NeoFlipSubjectFragment) {
                    currentFragment.changeSize(sizePlus)
                } else {
                    (currentFragment as NeoFlipSubjectListFragment).changeSize(
                        sizePlus
                    )
                }
            }
        }

        val imgMoreSize = findViewById<ImageView>(R.id.imgMoreSize)
        imgMoreSize?.setOnClickListener {
            // Acts only at normal size: 0 jumps to maxSizePlus (3) and is pushed to the current
            // fragment. A second tap while enlarged is ignored.
            if (sizePlus == 0) {
                sizePlus = maxSizePlus
                val currentFragment = supportFragmentManager.fragments[0]
                if (currentFragment is NeoFlipSubjectFragment) {
                    currentFragment.changeSize(sizePlus)
                } else {
                    (currentFragment as NeoFlipSubjectListFragment).changeSize(
                        sizePlus
                    )
                }
            }
        }

    }

}
