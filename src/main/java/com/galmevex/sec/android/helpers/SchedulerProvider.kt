/*
 * Abstracts the three schedulers so callers get them from an implementation rather than naming
 * them directly.
 */
package com.galmevex.sec.android.helpers

import io.reactivex.rxjava3.core.Scheduler

interface SchedulerProvider {
    fun ui(): Scheduler

    fun computation(): Scheduler

    fun io(): Scheduler
}
