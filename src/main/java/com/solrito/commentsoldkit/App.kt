package com.solrito.commentsoldkit

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** No Hilt Gradle plugin here: the generated base class is named explicitly. */
@HiltAndroidApp(Application::class)
class App : Hilt_App()
