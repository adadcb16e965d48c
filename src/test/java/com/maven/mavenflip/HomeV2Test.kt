/*
 * Drives the second home, NeoFlip2MainActivity. It covers the newest edition's header and its
 * older editions, one row per other publication, the "see more" list with its back navigation, and
 * a card's favorite, download and removal. home() waits for the start's load. opened() reduces the
 * next started activity to its class and "cd/ed".
 */
package com.maven.mavenflip

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2HorizontalHolder
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListEditionHolder
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeV2Test : AppTest() {

    private fun home(): NeoFlip2MainActivity {
        val activity = Robolectric.buildActivity(NeoFlip2MainActivity::class.java).setup().get()
        loaded()
        return activity
    }

    private fun NeoFlip2MainActivity.opened() = shadowOf(this).nextStartedActivity.let {
        it.component!!.className to "${it.getStringExtra("cd")}/${it.getStringExtra("ed")}"
    }

    @Test
    fun homeShowsTheNewestEditionItsOlderOnesAndARowForEachOtherPublication() {
        val a = home()
        // The first five shown texts under layoutMain form the newest edition's header.
        assertEquals(
            listOf("Edição 100", "O Liberal", "Dezembro 2026", "N°: 100", "O jornal diário do Pará."),
            texts(a.findViewById(R.id.layoutMain)).take(5)
        )
        val layoutMain = a.findViewById<ViewGroup>(R.id.layoutMain)
        // Rows are the direct children that hold a txtTitleLastedEditions. The other publications
        // give two of them, with 4 and 2 editions.
        val rows = (0 until layoutMain.childCount).map { layoutMain.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.txtTitleLastedEditions) != null }
        assertEquals(listOf("Revista Troppo", "Guia de Turismo"),
            rows.map { it.findViewById<TextView>(R.id.txtTitleLastedEditions).text.toString() })
        assertEquals(listOf(4, 2), rows.map { it.findViewById<RecyclerView>(R.id.recyclerLastEditions).adapter!!.itemCount })

        // findViewById returns the first match, which is the newest edition's own row of older
        // editions.
        val older = a.findViewById<RecyclerView>(R.id.recyclerLastEditions)
        assertEquals(4, older.adapter!!.itemCount)
        val card = older.findViewHolderForAdapterPosition(0) as NeoFlip2HorizontalHolder
        assertEquals("Edição 101", card.txtTitle.text)

        a.findViewById<View>(R.id.btnOpen).performClick()
        assertEquals(NeoFlip2EditionActivity::class.java.name to "OLB/OLB100", a.opened())
        card.imgCover.performClick()
        assertEquals(NeoFlip2EditionActivity::class.java.name to "OLB/OLB101", a.opened())
        val options = a.findViewById<View>(R.id.layoutOptions)
        // imgOptions toggles the panel: the first tap opens it, the second closes it.
        a.findViewById<View>(R.id.imgOptions).performClick()
        assertEquals(View.VISIBLE, options.visibility)
        a.findViewById<View>(R.id.imgOptions).performClick()
        assertEquals(View.GONE, options.visibility)

        EventBus.getDefault().postSticky(EventUpdatedCompleted()) // a later update rebuilds the rows in place
        // Still having two rows after the event shows the old rows were replaced rather than added
        // to.
        assertEquals(2, (0 until layoutMain.childCount).count { layoutMain.getChildAt(it).findViewById<View>(R.id.txtTitleLastedEditions) != null })
    }

    @Test
    fun seeMoreListsEveryEditionOfThePublicationAndBackReturnsHome() {
        val a = home()
        val rows = a.findViewById<ViewGroup>(R.id.layoutMain)
        // childCount - 2 is the second-to-last child, and its see-more link opens the list.
        rows.getChildAt(rows.childCount - 2).findViewById<View>(R.id.txtSeeMore).performClick()
        // The fragment swap commits later, so the test waits for the back-stack entry.
        idleUntil("the list") { a.supportFragmentManager.backStackEntryCount == 1 }
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(4, list.adapter!!.itemCount)
        val card = list.findViewHolderForAdapterPosition(0) as NeoFlip2ListEditionHolder
        assertEquals("Edição 200", card.txtTitle.text)
        // The list turns on the up arrow in the action bar.
        assertTrue(a.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        card.imgCover.performClick()
        assertEquals(NeoFlip2EditionActivity::class.java.name to "REV/REV200", a.opened())

        // Up pops the list and clears the arrow again.
        a.onSupportNavigateUp()
        idleUntil("the home") { a.findViewById<View>(R.id.btnOpen) != null }
        assertNull(a.findViewById(R.id.recycler))
        assertEquals(0, a.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP)
    }

    @Test
    fun aCardTogglesItsFavoriteAndDownloadsAndRemovesItsEdition() {
        val a = home()
        // Position 1 of the older row is OLB102.
        val card = a.findViewById<RecyclerView>(R.id.recyclerLastEditions).findViewHolderForAdapterPosition(1) as NeoFlip2HorizontalHolder
        val store = app.datasourcereadonly
        card.imgOptions.performClick()
        assertEquals(View.VISIBLE, card.layoutOptions.visibility)
        card.imgFavorite.performClick()
        assertTrue(store.isFavorite("OLB", "OLB102"))
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(card.imgFavorite))
        card.imgFavorite.performClick()
        assertFalse(store.isFavorite("OLB", "OLB102"))
        assertEquals(R.drawable.ic_neoflip_star, icon(card.imgFavorite))

        assertEquals(R.drawable.ic_neoflip2_download, icon(card.imgDownload))
        card.imgDownload.performClick()
        // The icon changes through the controller's callback once the download ends, so the test
        // waits on the icon itself.
        idleUntil("the remove icon") { icon(card.imgDownload) == R.drawable.ic_neoflip2_remove_edition }
        assertEquals(100, store.getIssueByEd("OLB102").downloadStatus)
        val dir = File(app.filesDir, "OLB/OLB102")
        // Page 1023's thumbnail shows the files reached the edition's folder.
        assertTrue(File(dir, "1023THUMB").exists())
        // With the edition stored, the tap opens the removal dialog, which its positive button
        // confirms.
        card.imgDownload.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the removal") { store.getIssueByEd("OLB102").downloadStatus == 0 }
        assertFalse(dir.exists())
        assertEquals(R.drawable.ic_neoflip2_download, icon(card.imgDownload))
    }
}
