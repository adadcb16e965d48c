/*
 * Follows one edition through download and removal from the reader. The download button fills the
 * store, the sticky progress event and the edition's folder. Then, with the content server
 * stopped, the reader still opens the pages and index from disk, and removal empties both. The
 * server is restarted in finally so the class's other tests still find it.
 */
package com.maven.mavenflip

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.maven.mavenflip.events.EventDownloadUpdated
import contentserver.ContentServer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {

    @Test
    fun aDownloadedEditionOpensWithoutTheServerAndCanBeRemoved() {
        val a = reader("OLB", "OLB101").get()
        val button = a.findViewById<View>(R.id.imgDownload)
        assertEquals(R.drawable.ic_neoflip2_download, icon(button))
        button.performClick()
        idleUntil("the download") { !app.downloaderController.isDownloading() }
        assertEquals(100, app.datasourcereadonly.getIssueByEd("OLB101").downloadStatus)
        assertEquals(100, EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java).percent)
        val dir = File(app.filesDir, "OLB/OLB101")
        // Pages 1011 to 1015 each leave a file and a THUMB file, ten names in all. Both sides are
        // sorted because File.list promises no order.
        assertEquals((1011..1015).flatMap { listOf("$it", "${it}THUMB") }.sorted(), dir.list()!!.sorted())
        assertEquals(R.drawable.ic_neoflip2_remove_edition, icon(button))

        ContentServer.stop()
        try {
            val offline = reader("OLB", "OLB101").get()
            assertEquals(5, offline.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
            // The first page's image now names the local file instead of a server address.
            assertEquals(File(dir, "1011").path, app.datasourcereadonly.getAllPage(app.datasourcereadonly.getIssueByEd("OLB101").dbId, false)[0].image)
            assertEquals(3, app.datasourcereadonly.getAllIndex(app.datasourcereadonly.getIssueByEd("OLB101").dbId).size)
            offline.findViewById<View>(R.id.imgDownload).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The test waits for the folder to go, since removal is not over when the click
            // returns.
            idleUntil("the removal") { !dir.exists() }
            assertEquals(0, app.datasourcereadonly.getIssueByEd("OLB101").downloadStatus)
            assertEquals(R.drawable.ic_neoflip2_download, icon(offline.findViewById(R.id.imgDownload)))
        } finally {
            ContentServer.start()
        }
    }
}
