/*
 * Feeds a two-page ViewPager2 with fragments: position 0 builds the indexes fragment from
 * lstIndex, and any other position builds the pages fragment from lstPage plus a click callback.
 * Both lists go through the fragment arguments Bundle as Serializable values, while the callback
 * is assigned directly as a property.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2EditionIndexesFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2EditionPagesFragment

class NeoFlip2EditionBottomAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        private val lstPage: ArrayList<Page>,
        private val lstIndex: ArrayList<Index>,
        private val fncClick: (Int) -> (Unit)
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * Fixed at two pages, and createFragment treats every position other than 0 as the pages page.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            val fragment = NeoFlip2EditionIndexesFragment()
            fragment.arguments = Bundle().apply {
                // putSerializable needs a Serializable value, which ArrayList is, so the
                // constructor takes ArrayList rather than List.
                putSerializable("lstIndex", lstIndex)
            }
            fragment
        } else {
            // Reached for position 1, and also for any other nonzero position.
            val fragment = NeoFlip2EditionPagesFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("lstPage", lstPage)
            }
            // A lambda can't be put in a Bundle, so the click callback is handed over through the
            // fncClick property and forwards the clicked Int unchanged.
            fragment.fncClick = {
                fncClick(it)
            }
            fragment
        }
    }

}
