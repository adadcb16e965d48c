/*
 * Drives the edition reader against the content server's OLB and REV editions. It checks the page
 * count, banner toggling on a tap, the switch to spreads in landscape and back, per-page
 * favorites, the index sheet with its page grid, and the share intent. Each test gets its activity
 * from reader(cd, ed) or builds one from an intent with cd and ed extras, then finds views by id
 * and taps them. Later steps rely on earlier taps and pager moves, so the order of steps within a
 * test matters.
 */
package com.maven.mavenflip

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomIndexHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReaderTest : AppTest() {

    @Test
    fun anEditionOpensWithItsPagesAndATapTogglesTheBanners() {
        val a = reader("OLB", "OLB100").get()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // OLB100 has five pages, and in portrait the pager holds one page per item, so its count
        // equals the page count.
        assertEquals(5, pager.adapter!!.count)
        assertEquals("Edição 100", a.findViewById<TextView>(R.id.txtTitle).text)
        val banners = listOf(a.findViewById<View>(R.id.imgBannerTop), a.findViewById(R.id.imgBannerBottom))
        // The first pager child's first child is the page view that takes the tap. The first tap
        // hides both banners and the second shows them again, so these two clicks must stay in
        // this order.
        val page = (pager.getChildAt(0) as ViewGroup).getChildAt(0)
        page.performClick()
        assertEquals(listOf(View.GONE, View.GONE), banners.map { it.visibility })
        page.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), banners.map { it.visibility })
    }

    @Test
    fun landscapeShowsSpreadsAtTheSamePageAndPortraitGoesBack() {
        val controller = reader("OLB", "OLB100")
        val a = controller.get()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // Index 3 holds page 1004, since the page ids run from 1001 in pager order.
        pager.currentItem = 3
        // Copying the current configuration and changing only the orientation delivers a landscape
        // change to the running activity. The adapter read right after it is then reused, and it
        // still answers after the later return to portrait.
        controller.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val adapter = pager.adapter as NeoFlipEditionAdapter
        // The five pages become three spreads: 1001 alone, 1002 with 1003, then 1004 with 1005.
        // Index 3 (page 1004) therefore lands in spread 2.
        assertEquals(3, adapter.count)
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(1004, 1005), adapter.pagesAt(2).map { it.pageId })
        assertEquals(listOf(1001), adapter.pagesAt(0).map { it.pageId })
        // In landscape the top banner is hidden even though the page was never tapped.
        assertEquals(View.GONE, a.findViewById<View>(R.id.imgBannerTop).visibility)
        controller.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        // Back in portrait the same adapter counts five pages again, and spread 2 maps back to its
        // first page, 1004 at index 3.
        assertEquals(listOf(5, 3), listOf(adapter.count, pager.currentItem))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.imgBannerTop).visibility)
    }

    @Test
    fun aRotationBeforeAnyPagesArriveLeavesTheReaderOpen() {
        loaded()
        val intent = Intent(app, NeoFlip2EditionActivity::class.java).putExtra("cd", "OLB").putExtra("ed", "OLB999")
        val controller = Robolectric.buildActivity(NeoFlip2EditionActivity::class.java, intent).setup()
        // Rotating right after setup, before the pager has pages, must leave the activity with its
        // pager still holding no adapter.
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertNull(controller.get().findViewById<ViewPager>(R.id.viewPager).adapter)
    }

    @Test
    fun aPagesFavoriteTogglesForThatPageAlone() {
        val a = reader("OLB", "OLB100").get()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        val star = a.findViewById<View>(R.id.imgFavorite)
        val store = app.datasourcereadonly
        // Item 2 is page 1003. The star stores a favorite for that page id alone, so the edition
        // itself is not marked.
        pager.currentItem = 2
        star.performClick()
        assertTrue(store.isFavorite("OLB", "OLB100", 1003))
        assertFalse(store.isFavorite("OLB", "OLB100"))
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(star))
        // Paging away and back shows that the star's icon follows the favorite state of whichever
        // page is current.
        pager.currentItem = 1
        assertEquals(R.drawable.ic_neoflip_star, icon(star))
        pager.currentItem = 2
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(star))
        // A second tap on the same page removes only that page's favorite.
        star.performClick()
        assertFalse(store.isFavorite("OLB", "OLB100", 1003))
        assertEquals(R.drawable.ic_neoflip_star, icon(star))
    }

    @Test
    fun theIndexSheetListsTheIndexAndItsPageGridMovesTheReader() {
        val a = reader("OLB", "OLB100").get()
        // Picking the index item on the bottom bar opens a bottom sheet dialog that does not exist
        // yet when this line returns, hence the wait.
        a.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.nav_edition_index
        idleUntil("the sheet") { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val tabs = sheet.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)!!
        assertEquals(listOf("Índice", "Páginas"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, so "f0" is
        // the index tab's fragment and "f1" the pages tab's fragment.
        val index = a.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        val entry = index.findViewHolderForAdapterPosition(1) as NeoFlip2EditionBottomIndexHolder
        // The index has three entries, and the one at position 1 points to page 3 under its own
        // title.
        assertEquals(listOf(3, "3", "Cidades"), listOf(index.adapter!!.itemCount, entry.txtPage.text, entry.txtTitle.text))

        // Switching the sheet's inner pager to tab 1 creates the page grid fragment only then, so
        // the test waits until "f1" has a view.
        sheet.findViewById<ViewPager2>(R.id.viewPagerIndex)!!.currentItem = 1
        idleUntil("the page grid") { a.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        val grid = a.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<RecyclerView>(R.id.recyclerPages)
        assertEquals(5, grid.adapter!!.itemCount)
        // Tapping the cover at grid position 3 should move the reader to item 3 and close the
        // sheet. The main looper is idled so both take effect before the asserts.
        grid.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.imgCover).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(3, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertFalse(sheet.isShowing)
    }

    @Test
    fun shareSendsTheMessageAndTheEditionsLink() {
        val a = reader("REV", "REV201").get()
        a.findViewById<View>(R.id.imgShare).performClick()
        // The share tap starts a chooser, so the send intent is read from the started intent's
        // EXTRA_INTENT rather than from the started intent itself.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The text joins a fixed message with the edition's linkshare, which ContentServer builds
        // from the request's Host header followed by edicao/cd/ed.
        assertEquals("Leia esta edição: http://127.0.0.1:8089/edicao/REV/REV201", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
