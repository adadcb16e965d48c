package com.maven.mavenflip

import android.graphics.Bitmap
import android.graphics.Canvas
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (the README's start command; not part of the test run): the launcher, or the v1
 * start with -Dstart=v1. Prints the texts on the screen and saves target/start.png, drawn at a
 * phone's density so the words on the buttons can be read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val launcher = if (System.getProperty("start") == "v1") NeoFlipMainActivity::class.java else NeoFlip2MainActivity::class.java
        val activity = Robolectric.buildActivity(launcher).setup().get()
        loaded()
        val end = System.currentTimeMillis() + 3000
        idleUntil("the covers") { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        println("Screen of ${launcher.simpleName}:\n" + texts(root).filter { it.isNotBlank() }.joinToString("\n") { "  $it" })
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
