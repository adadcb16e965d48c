package com.maven.mavenflip

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.viewpager.widget.ViewPager
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import contentserver.ContentServer
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The content-server stand-in runs before the app starts, as the app's start loads from it. */
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = ContentServer.start()
    }

    val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    /** The view-model factory is a JVM-wide singleton: bind it to this test's app, whoever asks first. */
    @Before
    fun freshViewModelFactory() = AndroidViewModelFactory::class.java.getDeclaredField("sInstance").run { isAccessible = true; set(null, AndroidViewModelFactory(app)) }

    /** Runs the main looper until cond holds (background work posts to it). */
    fun idleUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The reader on an edition, once its pages are there. */
    fun reader(cd: String, ed: String): ActivityController<NeoFlip2EditionActivity> {
        loaded()
        val intent = Intent(app, NeoFlip2EditionActivity::class.java).putExtra("cd", cd).putExtra("ed", ed)
        val controller = Robolectric.buildActivity(NeoFlip2EditionActivity::class.java, intent).setup()
        idleUntil("the pages") { controller.get().findViewById<ViewPager>(R.id.viewPager).adapter != null }
        return controller
    }

    fun loaded() = idleUntil("the start's load") { !app.loadingIssues }

    /** The drawable resource that an ImageView shows. */
    fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /** The texts of the shown TextViews under view, in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
