/*
 * Drives the first home, NeoFlipMainActivity, over the content server's data. It covers the
 * featured edition and its rows, opening free and paid editions, favorites with pull-to-refresh,
 * and a store holding only special editions. home() waits until the spinner hides, which marks the
 * data as bound. opened() reduces the next started activity to its class plus its cd and ed
 * extras.
 */
package com.maven.mavenflip

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeBookAdapter
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeV1Test : AppTest() {

    private fun home(): NeoFlipMainActivity {
        val a = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup().get()
        idleUntil("the spinner") { a.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return a
    }

    private fun NeoFlipMainActivity.opened() = shadowOf(this).nextStartedActivity.let {
        listOf(it.component!!.className, it.getStringExtra("cd"), it.getStringExtra("ed"))
    }

    @Test
    fun theHomeShowsTheFeaturedEditionTheSpecialRowAndTenOfTheOthers() {
        val a = home()
        assertEquals("16/12/2026", a.findViewById<TextView>(R.id.txtDate).text)
        val books = a.findViewById<RecyclerView>(R.id.recyclerBooksEdition)
        assertEquals(1, books.adapter!!.itemCount)
        // The special row holds the single special edition.
        assertEquals("Especial Círio", (books.findViewHolderForAdapterPosition(0) as NeoFlipHomeBookAdapter.Holder).txtTitle.text)
        // 13 ordinary editions: the featured one, then more than 10 left, so the grid takes 10
        val grid = a.findViewById<RecyclerView>(R.id.recyclerLastEditions)
        assertEquals(10, grid.adapter!!.itemCount)
        assertEquals("15/12/2026", (grid.findViewHolderForAdapterPosition(0) as NeoFlipHomeAdapter.Holder).txtDate.text)

        val seeAll = a.findViewById<TextView>(R.id.lblSeeAll)
        seeAll.performClick()
        // The first tap switches the special row to a grid; the second restores a non-grid layout
        // and the "Ver Mais" label.
        assertEquals("Ver Menos", seeAll.text)
        assertTrue(books.layoutManager is GridLayoutManager)
        seeAll.performClick()
        assertEquals("Ver Mais", seeAll.text)
        assertFalse(books.layoutManager is GridLayoutManager)
    }

    @Test
    fun aFreeEditionOpensTheReaderAndAPaidOneAsksForTheSignIn() {
        val a = home()
        a.findViewById<View>(R.id.btnOpenEdition).performClick()
        // The featured edition is free, so the reader starts directly with cd and ed.
        assertEquals(listOf(NeoFlip2EditionActivity::class.java.name, "OLB", "OLB100"), a.opened())
        val grid = a.findViewById<RecyclerView>(R.id.recyclerLastEditions)
        // Position 0 is the paid OLB101. Its tap goes to the sign-in screen carrying that ed, so
        // the sign-in can open it afterwards.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val login = shadowOf(a).nextStartedActivity
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, login.component!!.className)
        assertEquals("OLB101", login.getStringExtra("ed"))
        // Position 2, OLB103, opens the reader without sign-in.
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf(NeoFlip2EditionActivity::class.java.name, "OLB", "OLB103"), a.opened())
    }

    @Test
    fun favoritesToggleInTheStoreAndPullToRefreshRebuilds() {
        val a = home()
        val store = app.datasourcereadonly
        val star = a.findViewById<View>(R.id.imgFavorite)
        star.performClick()
        assertTrue(store.isFavorite("OLB", "OLB100"))
        // This home's star uses the ic_neoflip_favorite_imagem icons, not the ones the second
        // home's cards use.
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(star))
        star.performClick()
        assertFalse(store.isFavorite("OLB", "OLB100"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem, icon(star))

        // Position 1 of the grid is OLB102.
        val card = a.findViewById<RecyclerView>(R.id.recyclerLastEditions).findViewHolderForAdapterPosition(1) as NeoFlipHomeAdapter.Holder
        card.imgFavorite.performClick()
        assertTrue(store.isFavorite("OLB", "OLB102"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(card.imgFavorite))

        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeHome)
        swipe.isRefreshing = true
        // SwipeRefreshLayout keeps its listener private, so reflection fetches it to run a refresh
        // as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Idling the main looper lets the refresh finish before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(swipe.isRefreshing)
        val rebuilt = a.findViewById<RecyclerView>(R.id.recyclerLastEditions).findViewHolderForAdapterPosition(1) as NeoFlipHomeAdapter.Holder
        // A new holder shows the grid was rebuilt, and its star still being set shows the favorite
        // was read back from the store.
        assertNotSame(card, rebuilt)
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(rebuilt.imgFavorite))

        val home = a.supportFragmentManager.fragments[0]
        a.supportFragmentManager.beginTransaction().remove(home).commitNow()
        // Removing the home fragment must also unregister it from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(home))
    }

    @Test
    fun withOnlySpecialEditionsTheHomeShowsThemAllInTheSpecialRow() {
        // Waits for the start's load so the update applies to the rows already loaded.
        loaded()
        // Marks every issue special.
        app.datasourcereadonly.writableDatabase.execSQL("UPDATE issue SET especial = ?", arrayOf("S"))
        val a = home()
        assertEquals(app.datasourcereadonly.allIssue.size, a.findViewById<RecyclerView>(R.id.recyclerBooksEdition).adapter!!.itemCount)
        // With no ordinary edition left, the grid is empty.
        assertEquals(0, a.findViewById<RecyclerView>(R.id.recyclerLastEditions).adapter!!.itemCount)
    }
}
