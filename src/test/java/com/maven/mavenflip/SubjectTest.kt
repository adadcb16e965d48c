/*
 * Tests the subject list of edition OLB103. It covers the toolbar, the subjects served for the
 * edition's date, opening one subject and resizing its text, and back navigation from subject to
 * list and then out of the activity. It also covers the edition favorite and the button that opens
 * the edition in the reader. subjects() starts the activity with the stored issue as its extra and
 * waits for the list's adapter, so every test begins from a filled list.
 */
package com.maven.mavenflip

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubjectTest : AppTest() {

    private fun subjects(): NeoFlipSubjectActivity {
        loaded()
        // loaded() runs first so that the store holds OLB103 when it is read here.
        val intent = Intent(app, NeoFlipSubjectActivity::class.java).putExtra("issue", app.datasourcereadonly.getIssueByEd("OLB103"))
        val a = Robolectric.buildActivity(NeoFlipSubjectActivity::class.java, intent).setup().get()
        idleUntil("the subjects") { a.findViewById<RecyclerView>(R.id.recycler)?.adapter != null }
        return a
    }

    @Test
    fun theListShowsTheEditionsSubjectsATapShowsOneAndBackReturns() {
        val a = subjects()
        val toolbar = a.supportActionBar!!.customView
        // The title shows the edition's date written out in Portuguese, and the status line shows
        // the app name.
        assertEquals("domingo, 13 de dezembro de 2026", toolbar.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals(a.getString(R.string.app_name), toolbar.findViewById<TextView>(R.id.txtStatus).text)
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        // ContentServer's subjects route returns the subjects of each edition whose date, taken at
        // noon UTC, equals the requested millis, and these are their first two titles.
        assertEquals(listOf("Cultura em destaque", "Agenda cultural"),
            (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txtTitle).text.toString() })
        // Tapping a subject puts a NeoFlipSubjectFragment first in the fragment manager, and the
        // looper is idled before reading it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val subject = a.supportFragmentManager.fragments[0] as NeoFlipSubjectFragment
        assertTrue(subject.requireView().findViewById<TextView>(R.id.txtText).text.startsWith("O dia 2026-12-13 trouxe novidades sobre cultura."))

        val title = subject.requireView().findViewById<TextView>(R.id.txtTitle)
        val base = title.textSize
        a.findViewById<View>(R.id.imgMoreSize).performClick()
        // imgMoreSize grows the title by 3 sp, that is three times scaledDensity in pixels.
        // imgLessSize then returns it to the starting size.
        assertEquals(base + 3 * a.resources.displayMetrics.scaledDensity, title.textSize, 0.01f)
        a.findViewById<View>(R.id.imgLessSize).performClick()
        assertEquals(base, title.textSize, 0.01f)

        // Back from a subject shows the list again without finishing. The second round checks this
        // for another subject, and only back from the list finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        idleUntil("the list") { a.findViewById<RecyclerView>(R.id.recycler)?.adapter != null }
        assertFalse(a.isFinishing)
        a.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        a.onBackPressedDispatcher.onBackPressed()
        idleUntil("the list again") { a.findViewById<RecyclerView>(R.id.recycler)?.adapter != null }
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun theFavoriteTogglesInTheStoreAndTheEditionOpensInTheReader() {
        val a = subjects()
        val star = a.findViewById<View>(R.id.imgFavorite)
        star.performClick()
        // With no page id this checks the edition's own favorite.
        assertTrue(app.datasourcereadonly.isFavorite("OLB", "OLB103"))
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(star))
        star.performClick()
        assertFalse(app.datasourcereadonly.isFavorite("OLB", "OLB103"))

        // imgEdition starts the reader activity with the edition's cd and ed as extras.
        a.findViewById<View>(R.id.imgEdition).performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(NeoFlip2EditionActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("OLB", "OLB103"), listOf(opened.getStringExtra("cd"), opened.getStringExtra("ed")))
    }
}
