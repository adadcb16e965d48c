/*
 * Checks the local store that start-up fills from the content server. It covers publications and
 * editions looked up by code, edition order, how saving an edition again merges with the row
 * already stored, and edition favorites kept apart from page favorites. Every test calls loaded()
 * first and then reads the store through app.datasourcereadonly.
 */
package com.maven.mavenflip

import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest : AppTest() {

    @Test
    fun startFillsTheStoreFromTheServerAndPostsCompletion() {
        loaded()
        assertEquals(34, app.applicationInfo.targetSdkVersion)
        // The completion event is posted sticky, so it can still be read after start-up has
        // finished.
        assertNotNull(EventBus.getDefault().getStickyEvent(EventUpdatedCompleted::class.java))
        val store = app.datasourcereadonly
        assertEquals(listOf("OLB", "REV", "TUR"), store.allPublish.map { it.cd })
        // Publication 2 is the one whose editions carry idPublish 2, as REV201 shows below.
        assertEquals("Revista Troppo", store.getPublish(2).titulo)
        assertEquals(15, store.allIssue.size)
        val issue = store.getIssueByEd("REV201")
        assertEquals(listOf("REV", 2, "Pago", "N"), listOf(issue.cd, issue.idPublish, issue.acesso, issue.especial))
        // An unknown edition code gives null rather than an exception.
        assertNull(store.getIssueByEd("XYZ1"))
    }

    @Test
    fun editionsComeNewestFirstAndKeepTheirDownloadStatusOnReload() {
        loaded()
        val store = app.datasourcereadonly
        // the server lists them oldest first
        assertEquals(listOf("REV200", "REV201", "REV202", "REV203"), store.getAllIssue("REV").map { it.ed })
        assertEquals("OLB90", store.getAllIssue("OLB").last().ed)
        val dbId = store.getIssueByEd("REV202").dbId
        store.setDownloadStatus(dbId, 100)
        // A data of 1 is an epoch time older than any real edition's date. After saving, REV202
        // moves to the end of REV's list, which fits newest-first ordering.
        val reloaded = Issue().apply { ed = "REV202"; titulo = "Nova"; data = 1 }
        // Saving an edition whose ed is already stored updates that row: dbId and downloadStatus
        // are kept and only the title changes.
        store.savePublish(store.getPublish(2), listOf(reloaded))
        val issue = store.getIssueByEd("REV202")
        assertEquals(listOf(dbId, 100, "Nova"), listOf(issue.dbId, issue.downloadStatus, issue.titulo))
        assertEquals("REV202", store.getAllIssue("REV").last().ed)
    }

    @Test
    fun anEditionsFavoriteAndItsPagesFavoritesAreSeparate() {
        loaded()
        val store = app.datasourcereadonly
        // A pageId of -1 marks the edition as a whole, while 1003 marks one page. The two rows are
        // independent.
        store.insertFavorite("OLB", "OLB100", -1, "capa", 5, "Edição 100")
        store.insertFavorite("OLB", "OLB100", 1003, "capa", 5, "Edição 100")
        assertTrue(store.isFavorite("OLB", "OLB100") && store.isFavorite("OLB", "OLB100", 1003))
        assertFalse(store.isFavorite("OLB", "OLB100", 1002) || store.isFavorite("REV", "OLB100"))
        // The flag filters the list: getFavorites(true) returns one of the two rows and
        // getFavorites(false) returns both.
        assertEquals(1, store.getFavorites(true).size)
        assertEquals(2, store.getFavorites(false).size)

        // Deleting without a page id removes only the edition favorite, and deleting with 1003
        // removes only that page's favorite.
        store.deleteFavorite("OLB", "OLB100")
        assertFalse(store.isFavorite("OLB", "OLB100"))
        assertTrue(store.isFavorite("OLB", "OLB100", 1003))
        store.insertFavorite("OLB", "OLB100", -1, "capa", 5, "Edição 100")
        store.deleteFavorite("OLB", "OLB100", 1003)
        assertEquals(listOf(true, false), listOf(store.isFavorite("OLB", "OLB100"), store.isFavorite("OLB", "OLB100", 1003)))
    }
}
