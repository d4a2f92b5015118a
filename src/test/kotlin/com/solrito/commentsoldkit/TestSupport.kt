package com.solrito.commentsoldkit

import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.modules.livesale.views.fragments.BoughtProductFragment
import com.solrito.commentsoldkit.services.data.DataStorage
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import shop.ShopServer

/** The shop stand-in, started once for all tests. */
val shopServer: ShopServer by lazy { ShopServer().start() }

fun app(): App = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds (network answers arrive from other threads). */
fun waitUntil(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** A device id, which a real device always has and Robolectric's host lacks. */
fun giveDeviceId() {
    Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
}

/** The launcher, for a signed-in customer of the stand-in or for a guest. */
fun <T> withLauncher(signedIn: Boolean = false, block: (MainActivity) -> T): T {
    giveDeviceId()
    shopServer
    val storage = DataStorage(app())
    storage.setString("jwt", if (signedIn) "jwt-ann-7" else "notSet")
    storage.setBoolean("PREFERENCE_IS_GUEST_MODE", !signedIn)
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        var result: T? = null
        scenario.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}

/** The app's singleton DataLakeService, as the Hilt graph injects it into a BoughtProductFragment. */
fun <T> withDataLakeService(block: (MainActivity, DataLakeService) -> T): T = withLauncher { activity ->
    val fragment = BoughtProductFragment()
    activity.supportFragmentManager.beginTransaction().add(fragment, "bought").commitNow()
    block(activity, fragment.dataLakeService)
}
