// Stand-in for the ReKotlin library (org.rekotlin), which no registry serves here. Written from this app's
// callers: a Store that runs the middleware chain, reduces each action and notifies its subscribers, with
// optional select/skipRepeats transforms of a subscription (skipRepeats by default for one without a transform).
package org.rekotlin

interface Action
interface StateType
class ReKotlinInit : Action

typealias Reducer<S> = (action: Action, state: S?) -> S
typealias DispatchFunction = (Action) -> Unit
typealias Middleware<S> = (DispatchFunction, () -> S?) -> (DispatchFunction) -> DispatchFunction

interface StoreSubscriber<S> {
    fun newState(state: S)
}

/** A stream of (old, new) values handed to one subscriber, narrowed by select and skipRepeats. */
class Subscription<T> internal constructor() {
    private var observer: ((T?, T) -> Unit)? = null

    internal fun newValues(old: T?, new: T) {
        observer?.invoke(old, new)
    }

    internal fun observe(block: (T?, T) -> Unit) {
        observer = block
    }

    fun <U> select(selector: (T) -> U): Subscription<U> {
        val child = Subscription<U>()
        observe { old, new -> child.newValues(old?.let(selector), selector(new)) }
        return child
    }

    fun skipRepeats(isRepeat: (old: T, new: T) -> Boolean): Subscription<T> {
        val child = Subscription<T>()
        observe { old, new -> if (old == null || !isRepeat(old, new)) child.newValues(old, new) }
        return child
    }

    fun skipRepeats(): Subscription<T> = skipRepeats { old, new -> old == new }
}

class Store<S : StateType>(
    private val reducer: Reducer<S>,
    state: S?,
    middleware: List<Middleware<S>> = emptyList(),
    private val automaticallySkipRepeats: Boolean = true
) {
    private class Entry<S>(val subscriber: StoreSubscriber<*>, val subscription: Subscription<S>)

    private var currentState: S? = state
    private val subscriptions = mutableListOf<Entry<S>>()
    private val dispatchFunction: DispatchFunction

    val state: S
        get() = currentState!!

    init {
        dispatchFunction = middleware.foldRight({ action: Action -> reduce(action) } as DispatchFunction) { m, next ->
            m({ action -> dispatch(action) }, { currentState })(next)
        }
        dispatch(ReKotlinInit())
    }

    fun dispatch(action: Action) = dispatchFunction(action)

    private fun reduce(action: Action) {
        val (old, new, entries) = synchronized(this) {
            val old = currentState
            val new = reducer(action, old)
            currentState = new
            Triple(old, new, subscriptions.toList())
        }
        entries.forEach { it.subscription.newValues(old, new) }
    }

    /** Without a transform, a subscriber gets only states unequal (==) to the last one, unless that is turned off. */
    fun subscribe(subscriber: StoreSubscriber<S>) =
        subscribe(subscriber, if (automaticallySkipRepeats) { it -> it.skipRepeats() } else null)

    fun <T> subscribe(subscriber: StoreSubscriber<T>, transform: ((Subscription<S>) -> Subscription<T>)?) {
        unsubscribe(subscriber)
        val original = Subscription<S>()
        @Suppress("UNCHECKED_CAST")
        val last = transform?.invoke(original) ?: original as Subscription<T>
        last.observe { _, new -> subscriber.newState(new) }
        synchronized(this) { subscriptions.add(Entry(subscriber, original)) }
        currentState?.let { original.newValues(null, it) }
    }

    fun unsubscribe(subscriber: StoreSubscriber<*>) {
        synchronized(this) { subscriptions.removeAll { it.subscriber === subscriber } }
    }
}
