package com.valtavik.template.bus

import android.os.Handler
import android.os.Looper
import com.fanduel.android.core.ThreadDispatchers
import com.fanduel.android.core.ThreadType
import java.util.concurrent.Executor

/**
 * Main subscribers run on the main looper; all others on the given executor.
 */
class DefaultThreadDispatchers(private val executor: Executor) : ThreadDispatchers {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun dispatch(threadType: ThreadType, task: Runnable) {
        if (threadType == ThreadType.Main) mainHandler.post(task) else executor.execute(task)
    }
}
