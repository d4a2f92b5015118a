package com.solrito.commentsoldkit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start in its host here, Robolectric (README): starts the shop stand-in, signs the device
 * in as its customer, launches the manifest's launcher activity, and with -Dopen=<tag>[/<tag>...]
 * taps the view of each tag in turn (bag, order, product, product/clip, ...), each in the activity
 * that the previous tap started; then prints the texts on screen of the last one and writes a
 * screenshot to target/screens/. Left out of the test run; run by name:
 * mvn test -Dtest=AppStart [-Dopen=product/clip]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Set before launch, since the launched screens expect a device id.
        giveDeviceId()
        // The device is signed in as the stand-in's customer (catalog.json), as after the sign-in sheet.
        com.solrito.commentsoldkit.services.data.DataStorage(app()).setString("jwt", shopServer.shop.customer["jwt"].asString)
        // Taken from the manifest; the !! fails here if no launcher activity is declared.
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        // Without -Dopen nothing is tapped, and the launcher screen itself is printed and
        // captured.
        open(launch, System.getProperty("open")?.split("/") ?: emptyList())
    }

    /** Starts [intent]'s activity and taps the views tagged [tags] in turn, going on in each activity a tap starts. */
    private fun open(intent: Intent, tags: List<String>) {
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            var started: Intent? = null
            var rest = tags
            // Taps go on in this activity until one starts another activity or the tags run out.
            scenario.onActivity { activity ->
                while (started == null && rest.isNotEmpty()) {
                    settle()
                    (activity.window.decorView.findViewWithTag<View>(rest.first())
                        ?: error("no view tagged ${rest.first()} on ${activity.javaClass.simpleName}")).performClick()
                    rest = rest.drop(1)
                    // Robolectric only records the started intent; the recursive call below
                    // launches it.
                    started = shadowOf(activity).nextStartedActivity
                }
                // Only the activity where the taps end is printed and captured.
                if (started == null) show(activity)
            }
            // Runs inside use, so the previous scenario stays open while the next one runs.
            started?.let { open(it, rest) }
        }
    }

    /** Lets the screen load from the stand-in for a while, its clock passing as a device's does. */
    private fun settle() {
        // Two seconds of wall time: each step moves the looper clock 50 ms, and the sleep gives
        // network threads time to answer.
        val end = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun show(activity: Activity) {
        settle()
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        screenTexts(root).forEach { println(it) }
        // Sized to the laid-out decor view; createBitmap throws if the width or height is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Named by activity class, so a later run overwrites the file.
        val out = File("target/screens/${activity.javaClass.simpleName}.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
