/*
 * Tests the in-edition search screen end to end. It covers how the reader launches the screen, how
 * matches from the content server are listed with the found word in bold, and how a tapped result
 * sends a page id back that moves the reader. It also checks that a second launch restores the
 * last word and results, and how short, unmatched and cleared searches behave. The two private
 * helpers launch the screen from a given intent and type-then-tap a word, waiting for the progress
 * bar to hide.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionSearchActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionSearchViewHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    /**
     * Sets the component on the intent it is given, so an intent the reader started, with all its
     * extras, can launch the search activity directly.
     */
    private fun search(intent: Intent): NeoFlip2EditionSearchActivity {
        intent.setClass(app, NeoFlip2EditionSearchActivity::class.java)
        return Robolectric.buildActivity(NeoFlip2EditionSearchActivity::class.java, intent).setup().get()
    }

    /**
     * Types the word, taps the search button and waits until the progress bar is gone, which the
     * tests take as the end of the request before reading the list or the message.
     */
    private fun NeoFlip2EditionSearchActivity.find(word: String) {
        findViewById<EditText>(R.id.txtSearch).setText(word)
        findViewById<View>(R.id.imgSearch).performClick()
        idleUntil("the search") { findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    @Test
    fun aWordFoundOnTwoPagesListsBothAndATappedOneMovesTheReaderThere() {
        val controller = reader("OLB", "OLB100")
        val reader = controller.get()
        reader.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.nav_edition_search
        val request = shadowOf(reader).nextStartedActivity
        // On a first search the reader passes the publication and edition codes but no searchWord,
        // since nothing was searched yet.
        assertEquals(listOf("OLB", "OLB100", false), listOf(request.getStringExtra("cd"), request.getStringExtra("ed"), request.hasExtra("searchWord")))

        val s = search(request)
        assertEquals("Edição 100", s.findViewById<TextView>(R.id.txtTitle).text)
        // the field's line shows whole within the action bar's height, not squeezed or cut off below it, in dark text on the white bar
        val bar = s.supportActionBar!!.customView.parent as View
        val field = s.findViewById<EditText>(R.id.txtSearch)
        // Window coordinates of the custom bar's parent and of the field let the test check that
        // the field's bottom edge stays within the bar's bottom.
        val (barAt, fieldAt) = IntArray(2).also { bar.getLocationInWindow(it) } to IntArray(2).also { field.getLocationInWindow(it) }
        assertTrue(field.height >= field.lineHeight + field.paddingTop + field.paddingBottom && fieldAt[1] + field.height <= barAt[1] + bar.height)
        // A luminance below one half means the field's text is dark.
        assertTrue(android.graphics.Color.luminance(field.currentTextColor) < 0.5f)
        s.find("ESPORTE")
        val list = s.findViewById<RecyclerView>(R.id.recyclerSearch)
        // ESPORTE in capitals still matches because the server searches ignoring case, and two
        // pages of the edition hold the word.
        assertEquals(2, list.adapter!!.itemCount)
        val item = list.findViewHolderForAdapterPosition(1) as NeoFlip2EditionSearchViewHolder
        assertEquals(listOf("Página 4", "Nr°:100"), listOf(item.txtTitle.text.toString(), item.txtNumber.text.toString()))
        // The server wraps each match in em tags around the text's own casing. The holder shows
        // the text without tags and with exactly one bold span, covering the lowercase match.
        val text = item.txtText.text as Spanned
        assertEquals("Notícias de esporte e festival na página 4.", text.toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("esporte", text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))

        // Tapping a result finishes the search screen with RESULT_OK, carrying that result's page
        // id and the searched word.
        item.itemView.performClick()
        assertTrue(s.isFinishing)
        val result = shadowOf(s).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        assertEquals(listOf(1004, "ESPORTE"), listOf(result.getIntExtra("pageId", 0), result.getStringExtra("searchWord")))
        // Handing that result to the reader moves its pager to page 1004, which sits at index 3.
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, result)
        assertEquals(3, reader.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // searching again restores the word and its results
        reader.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.nav_edition_search
        val again = shadowOf(reader).nextStartedActivity
        assertEquals("ESPORTE", again.getStringExtra("searchWord"))
        // The second launch carries the last word and a searchY, and the restored screen shows the
        // same word and two results once its list has an adapter.
        assertTrue(again.hasExtra("searchY"))
        val restored = search(again)
        idleUntil("the restored search") { restored.findViewById<RecyclerView>(R.id.recyclerSearch).adapter != null }
        assertEquals("ESPORTE", restored.findViewById<EditText>(R.id.txtSearch).text.toString())
        assertEquals(2, restored.findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount)
    }

    @Test
    fun aShortWordAsksNothingAWordFoundNowhereShowsTheMessageAndTheButtonClears() {
        loaded()
        // Only cd and ed are passed, as on a first launch from the reader.
        val s = search(Intent().putExtra("cd", "OLB").putExtra("ed", "OLB100"))
        // A single letter padded with spaces is too short. The screen shows the minimum-length
        // toast and the progress bar stays hidden.
        s.findViewById<EditText>(R.id.txtSearch).setText(" a ")
        s.findViewById<View>(R.id.imgSearch).performClick()
        assertEquals(s.getString(R.string.neoflip2_at_least_search_letters), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, s.findViewById<View>(R.id.progressBar).visibility)

        s.find("cultura")
        val button = s.findViewById<View>(R.id.imgSearch)
        // After a search the search button shows a close icon. Tapping it empties the field and
        // brings back the search icon.
        assertEquals(R.drawable.ic_neoflip2_close, icon(button))
        button.performClick()
        assertEquals("", s.findViewById<EditText>(R.id.txtSearch).text.toString())
        assertEquals(R.drawable.neoflip_search, icon(button))

        // A word found on no page shows the message view and hides the list.
        s.find("inexistente")
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.txtMessage).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.recyclerSearch).visibility)

        // an edition missing from the local store still lists its results
        app.datasourcereadonly.writableDatabase.delete("issue", "ed = ?", arrayOf("OLB100"))
        s.find("cultura")
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.recyclerSearch).visibility)
    }
}
