// Replacement of the maker's event bus library (com.fanduel.android.core), which no registry serves:
// own code written from this project's callers, with only the members they use.
package com.fanduel.android.core

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** The thread a subscriber method runs on: [Main] is the main looper, [Background] is off the main thread. */
enum class ThreadType { Main, Background }

/** Marks a one-argument method that receives every posted event its parameter type accepts. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(val thread: ThreadType = ThreadType.Background)

/** Receives what a subscriber threw, instead of the poster. */
interface InvocationExceptionHandler {
    fun handle(e: Exception)
}

/** Runs a subscriber call on the thread its annotation names. */
interface ThreadDispatchers {
    fun dispatch(threadType: ThreadType, task: Runnable)
}

/** Makes the futures of the future layer. */
interface FutureFactory

interface EventBus {
    fun register(subscriber: Any)
    fun unregister(subscriber: Any)
    fun post(event: Any?)
}

interface FutureEventBus : EventBus

object Log {
    fun warning(tag: String, message: String) {
        android.util.Log.w(tag, message)
    }
}

/** Finds the @Subscribe methods of each registered object and hands every posted event to those that accept it. */
class CoreEventBus(
    private val dispatchers: ThreadDispatchers,
    private val handler: InvocationExceptionHandler
) : EventBus {

    private class Subscription(val subscriber: Any, val method: Method, val thread: ThreadType)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    override fun register(subscriber: Any) {
        subscriber.javaClass.methods
            .filter { it.parameterTypes.size == 1 }
            .forEach { method ->
                method.getAnnotation(Subscribe::class.java)?.let {
                    subscriptions.add(Subscription(subscriber, method, it.thread))
                }
            }
    }

    override fun unregister(subscriber: Any) {
        subscriptions.removeAll { it.subscriber === subscriber }
    }

    override fun post(event: Any?) {
        subscriptions.filter { it.method.parameterTypes[0].isInstance(event) }.forEach { subscription ->
            dispatchers.dispatch(subscription.thread, Runnable {
                try {
                    subscription.method.invoke(subscription.subscriber, event)
                } catch (e: InvocationTargetException) {
                    handler.handle(e)
                }
            })
        }
    }
}

/** Sticky layer: register, unregister and post pass through to the wrapped bus. */
class CoreStickyEventBus(
    private val bus: EventBus,
    dispatchers: ThreadDispatchers,
    handler: InvocationExceptionHandler
) : EventBus by bus

/** Future layer: register, unregister and post pass through to the wrapped bus. */
class CoreFutureEventBus(
    private val bus: EventBus,
    executor: Executor,
    futureFactory: FutureFactory
) : FutureEventBus, EventBus by bus

/** Drops a null post; everything else passes through. */
class SwallowNullEventBus(
    private val bus: FutureEventBus,
    handler: InvocationExceptionHandler
) : FutureEventBus by bus {
    override fun post(event: Any?) {
        if (event != null) bus.post(event)
    }
}
