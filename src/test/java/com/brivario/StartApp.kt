/*
 * Launches the app with the package's launcher intent, lets the main looper run for three seconds,
 * draws the window into a bitmap and saves it as a PNG.
 */
package com.brivario

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (see README): launches the app as the phone's launcher does, lets the splash
 * run and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // visible() attaches the window, so the decor view is laid out and has a size to draw.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().visible().get()
        // Advancing the main looper's clock by three seconds runs the work the splash schedules
        // within that time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png")
    }
}
