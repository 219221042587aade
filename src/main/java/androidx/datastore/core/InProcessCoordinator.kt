/*
 * Coordinates DataStore access within one process only. A coroutine Mutex serializes the locked
 * blocks, and an in-memory counter tracks the data version. Nothing crosses process boundaries, so
 * each new instance starts its version at 0 and updateNotifications never signals.
 */
package androidx.datastore.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicInteger

internal class InProcessCoordinator(private val filePath: String) : InterProcessCoordinator {

    private val mutex = Mutex()
    /**
     * Lives only in memory; incrementAndGet returns the new value, so the first write reports
     * version 1.
     */
    private val version = AtomicInteger(0)
    /**
     * This flow emits nothing, so its collectors complete at once without receiving a value.
     */
    override val updateNotifications: Flow<Unit> = flow { }

    // Runs the block with whether the lock could be taken without waiting.
    override suspend fun <T> tryLock(block: suspend (Boolean) -> T): T {
        val lockState = mutex.tryLock()
        return try {
            block.invoke(lockState)
        } finally {
            // Unlocking a Mutex this call never locked throws, so release only when tryLock
            // succeeded; the block still runs when the lock was busy.
            if (lockState) {
                mutex.unlock()
            }
        }
    }

    // Waits for the lock and runs the block while holding it.
    override suspend fun <T> lock(block: suspend () -> T): T {
        // Suspends until the Mutex is free. A kotlinx Mutex is not reentrant, so calling lock
        // again inside block would suspend forever.
        mutex.lock()
        try {
            return block.invoke()
        } finally {
            mutex.unlock()
        }
    }

    override suspend fun getVersion(): Int {
        return version.get()
    }

    override suspend fun incrementAndGetVersion(): Int {
        return version.incrementAndGet()
    }

}
