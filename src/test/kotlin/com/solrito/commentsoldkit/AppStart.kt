package com.solrito.commentsoldkit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host here, Robolectric (README): starts the shop stand-in, signs the device
 * in as its customer, launches the manifest's launcher activity, and with -Dopen=<tag> taps the
 * launcher's button of that tag (bag, order, ...) and opens what it starts; then prints the texts on
 * screen and writes a screenshot to target/screens/. Left out of the test run; run by name:
 * mvn test -Dtest=AppStart [-Dopen=bag]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        giveDeviceId()
        // The device is signed in as the stand-in's customer (catalog.json), as after the sign-in sheet.
        com.solrito.commentsoldkit.services.data.DataStorage(app()).setString("jwt", shopServer.shop.customer["jwt"].asString)
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            settle()
            var started: android.content.Intent? = null
            scenario.onActivity { launcher ->
                System.getProperty("open")?.let { tag ->
                    launcher.window.decorView.findViewWithTag<View>(tag).performClick()
                    started = shadowOf(launcher).nextStartedActivity
                }
                if (started == null) show(launcher)
            }
            started?.let { intent -> ActivityScenario.launch<Activity>(intent).use { it.onActivity { settle(); show(it) } } }
        }
    }

    /** Lets the screen load from the stand-in for a while. */
    private fun settle() {
        val end = System.currentTimeMillis() + 2_000
        waitUntil { System.currentTimeMillis() > end }
    }

    private fun show(activity: Activity) {
        settle()
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        screenTexts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/${activity.javaClass.simpleName}.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
