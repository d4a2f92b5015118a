package com.solrito.commentsoldkit.modules.base

import android.app.Application
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

/** A view model whose whole screen state is one value, published to the screen as LiveData. */
abstract class BaseViewModel<S : Any>(initialState: S, application: Application) : AndroidViewModel(application) {

    val state = State(initialState)

    fun setState(newState: S) {
        state.v = newState
    }

    /** The current state in `v` at once; observers get it on the main thread. */
    class State<S : Any>(initial: S) : LiveData<S>(initial) {
        /**
         * Volatile, so a background write of v is seen at once by reads on the main thread.
         */
        @Volatile
        var v: S = initial
            internal set(value) {
                field = value
                // setValue works only on the main thread; postValue hands values over from other
                // threads and keeps only the last of rapid posts.
                if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
            }
    }
}
