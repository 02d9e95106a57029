/*
 * Keeps subscriptions in one process-wide CompositeDisposable so they can be cancelled together.
 */
package com.galmevex.sec.android.helpers

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

object DisposableManager {
    private val disposables = CompositeDisposable()

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun dispose() {
        if (!disposables.isDisposed) {
            // clear() disposes every added subscription but leaves the container open, so add()
            // keeps working afterwards.
            disposables.clear()
        }
    }
}
