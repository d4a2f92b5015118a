/*
 * Checks that a second BoughtProductFragment, added to the same activity, receives the same
 * DataLakeService instance the app graph supplied. It also checks that kapt did not generate the
 * injector class that the generated component calls.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import com.solrito.commentsoldkit.withDataLakeService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BoughtProductFragmentTest {

    @Test
    fun appGraphInjectsItsSingletonThroughTheCheckedInInjector() = withDataLakeService { activity, service ->
        val second = BoughtProductFragment()
        activity.supportFragmentManager.beginTransaction().add(second, "second").commitNow()
        assertSame(service, second.dataLakeService)
        // The path is relative to the working directory, so this check expects a run from the
        // module root after kapt has run.
        val generated = File("target/generated-sources/kapt/compile/com/solrito/commentsoldkit")
        assertFalse(File(generated, "modules/livesale/views/fragments/BoughtProductFragment_MembersInjector.java").exists())
        assertTrue(File(generated, "DaggerApp_HiltComponents_SingletonC.java").readText()
            .contains("BoughtProductFragment_MembersInjector.injectDataLakeService("))
    }
}
