package com.maven.mavenflip

import android.app.Application
import android.util.Log
import com.facebook.FacebookSdk
import com.maven.mavenflip.api.FlipApi
import com.maven.mavenflip.datasource.DataSource
import com.maven.mavenflip.download.DownloaderController
import com.maven.mavenflip.events.EventUpdatedCompleted
import org.greenrobot.eventbus.EventBus
import java.io.File
import kotlin.concurrent.thread

class MavenFlipApp : Application() {

    lateinit var datasourcereadonly: DataSource

    /** True while the start loads the publications and editions from the server. */
    @Volatile
    var loadingIssues = false

    val downloaderController by lazy { DownloaderController(this) }

    val login get() = getSharedPreferences("login", MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        datasourcereadonly = DataSource(this)
        loadIssues()
    }

    /** Loads on a background thread, then posts EventUpdatedCompleted, also when the server can't be reached. */
    private fun loadIssues() {
        loadingIssues = true
        EventBus.getDefault().removeStickyEvent(EventUpdatedCompleted::class.java)
        thread {
            try {
                FlipApi(this).publications().forEach { (publish, issues) -> datasourcereadonly.savePublish(publish, issues) }
            } catch (e: Exception) {
                Log.w("MavenFlipApp", "publications not loaded", e)
            }
            loadingIssues = false
            EventBus.getDefault().postSticky(EventUpdatedCompleted())
        }
    }

    /** A subscriber has signed in. */
    fun isLogin() = login.contains("cpf")

    /** Removes a downloaded edition's files, pages and index entries. */
    fun deleteIssue(dbId: Int) {
        val issue = datasourcereadonly.getIssue(dbId)
        File(filesDir, "${issue.cd}/${issue.ed}").deleteRecursively()
        datasourcereadonly.deletePages(dbId)
        datasourcereadonly.setDownloadStatus(dbId, 0)
    }
}
