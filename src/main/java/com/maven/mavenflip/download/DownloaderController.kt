package com.maven.mavenflip.download

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.api.FlipApi
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Page
import org.greenrobot.eventbus.EventBus
import java.io.File
import kotlin.concurrent.thread

/**
 * Downloads an edition for reading without the server: each page to filesDir/<cd>/<ed>/<pageId>
 * and its thumbnail beside it with THUMB appended, then its pages and index into the local store.
 */
class DownloaderController(private val app: MavenFlipApp) {

    @Volatile
    private var downloading = false

    fun isDownloading() = downloading

    /** done runs on the main thread once the download has ended, stored or removed again. */
    fun addIssueforDownload(dbId: Int, done: () -> Unit = {}) {
        downloading = true
        thread {
            val store = app.datasourcereadonly
            val issue = store.getIssue(dbId)
            try {
                val api = FlipApi(app)
                val edition = api.edition(issue.cd!!, issue.ed)
                val dir = File(app.filesDir, "${issue.cd}/${issue.ed}").apply { mkdirs() }
                edition.pages.forEachIndexed { i, page ->
                    api.download(page.image, File(dir, "${page.pageId}"))
                    api.download(page.image + "?thumb=1", File(dir, "${page.pageId}THUMB"))
                    // 100 is kept for the end, when the edition is stored
                    progress(dbId, (i + 1) * 99 / edition.pages.size)
                }
                store.savePages(dbId, edition.pages.map { Page(it.pageId, File(dir, "${it.pageId}").path) }, edition.indexes)
                progress(dbId, 100)
            } catch (e: Exception) {
                Log.w("DownloaderController", "edition ${issue.ed} not downloaded", e)
                app.deleteIssue(dbId)
            } finally {
                downloading = false
                Handler(Looper.getMainLooper()).post(done)
            }
        }
    }

    private fun progress(dbId: Int, percent: Int) {
        app.datasourcereadonly.setDownloadStatus(dbId, percent)
        EventBus.getDefault().postSticky(EventDownloadUpdated(percent))
    }
}
