package com.solrito.commentsoldkit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.modules.livesale.views.fragments.BoughtProductFragment
import com.solrito.commentsoldkit.services.data.DataStorage
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shop.ShopServer

/** The shop stand-in, started once for all tests. */
val shopServer: ShopServer by lazy { ShopServer().start() }

fun app(): App = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds (network answers arrive from other threads). */
fun waitUntil(what: String = "condition", done: () -> Boolean) {
    // Ten seconds of wall time, then the assertion fails naming [what].
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idled before each check, so answers posted to the main thread run first.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** A device id, which a real device always has and Robolectric's host lacks. */
fun giveDeviceId() {
    // A fixed value, the same in every run.
    Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
}

/** An activity of the app, for a signed-in customer of the stand-in or for a guest. */
fun <A : Activity, T> withActivity(intent: Intent, signedIn: Boolean = false, block: (A) -> T): T {
    giveDeviceId()
    // Reading the lazy property starts the server before the activity makes its first request.
    shopServer
    val storage = DataStorage(app())
    // "notSet" is DataStorage's answer for a missing key, so a guest reads as having no token.
    storage.setString("jwt", if (signedIn) "jwt-ann-7" else "notSet")
    storage.setBoolean("PREFERENCE_IS_GUEST_MODE", !signedIn)
    ActivityScenario.launch<A>(intent).use { scenario ->
        var result: T? = null
        // block runs on the main thread; the scenario closes after it returns, so the result must
        // not need the activity afterwards.
        scenario.onActivity { result = block(it) }
        // Unchecked because T may be nullable; the value is whatever block returned.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}

fun <T> withLauncher(signedIn: Boolean = false, block: (MainActivity) -> T): T =
    withActivity(Intent(app(), MainActivity::class.java), signedIn, block)

/** The app's singleton DataLakeService, as the Hilt graph injects it into a BoughtProductFragment. */
fun <T> withDataLakeService(block: (MainActivity, DataLakeService) -> T): T = withLauncher { activity ->
    val fragment = BoughtProductFragment()
    // commitNow attaches the fragment, and so injects it, before its field is read.
    activity.supportFragmentManager.beginTransaction().add(fragment, "bought").commitNow()
    block(activity, fragment.dataLakeService)
}

/** The texts of the visible TextViews (buttons included) under [view], in layout order. */
fun screenTexts(view: View): List<String> = when {
    // An invisible view hides its whole subtree, so its children are not visited.
    view.visibility != View.VISIBLE -> emptyList()
    // Blank texts are dropped.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the clickable view that shows [text]. */
fun clickText(root: View, text: String) {
    // first() throws if no view shows exactly [text].
    var view: View? = root.findViewsWithText(text).first()
    // Climbs to the nearest clickable ancestor, since a label inside a row is often not clickable
    // itself.
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
}

private fun View.findViewsWithText(text: String): List<View> =
    ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.filter { (it as TextView).text.toString() == text }

/** The dialog shown last, once one whose texts include [text] is up. */
fun latestDialog(text: String): AlertDialog {
    // An earlier dialog still showing does not count; the latest one must be up and contain
    // [text].
    waitUntil("dialog with $text") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && screenTexts(it.window!!.decorView).any { t -> text in t } } == true
    }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/**
 * Depth-first; unlike screenTexts, hidden fields are included.
 */
fun editTexts(view: View): List<EditText> = when (view) {
    is EditText -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
    else -> emptyList()
}
