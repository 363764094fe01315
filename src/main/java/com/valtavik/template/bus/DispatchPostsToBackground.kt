package com.valtavik.template.bus

import com.fanduel.android.core.EventBus
import java.util.concurrent.Executor

/**
 * Posts run on the executor, so a poster never waits for the subscribers; registering and unregistering pass through.
 */
class DispatchPostsToBackground(private val bus: EventBus, private val executor: Executor) : EventBus {
    override fun register(subscriber: Any) = bus.register(subscriber)

    override fun unregister(subscriber: Any) = bus.unregister(subscriber)

    override fun post(event: Any?) {
        executor.execute { bus.post(event) }
    }
}
