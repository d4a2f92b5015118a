// Stand-in for the Embrace SDK (io.embrace:embrace-android-sdk), which is not served here: only the
// members the app calls, writing to android.util.Log.
package io.embrace.android.embracesdk

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class Embrace private constructor() {

    private val moments = ConcurrentHashMap<String, Long>()

    fun logError(message: String) {
        Log.e(TAG, message)
    }

    fun logException(throwable: Throwable, severity: Severity) {
        Log.println(if (severity == Severity.ERROR) Log.ERROR else Log.WARN, TAG, Log.getStackTraceString(throwable))
    }

    fun startMoment(name: String) {
        moments[name] = SystemClock.elapsedRealtime()
    }

    /** Logs how long the moment took since its start; a moment never started logs nothing. */
    fun endMoment(name: String) {
        moments.remove(name)?.let { Log.i(TAG, "moment $name: ${SystemClock.elapsedRealtime() - it} ms") }
    }

    companion object {
        private const val TAG = "Embrace"
        private val instance = Embrace()

        @JvmStatic
        fun getInstance(): Embrace = instance
    }
}
