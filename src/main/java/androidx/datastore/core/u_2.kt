package androidx.datastore.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex

internal class u_2(private val filePath: String) : l_2 {

    private val mutex = Mutex()
    private val state = a_2(0)
    /**
     * This flow emits nothing, so collectors of d() complete at once without receiving a value.
     */
    private val dataFlow: Flow<Int> = flow { }

    // Runs the block with whether the lock could be taken without waiting.
    override suspend fun <T> b(block: suspend (Boolean) -> T): T {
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
    override suspend fun <T> c(block: suspend () -> T): T {
        mutex.lock()
        try {
            return block.invoke()
        } finally {
            mutex.unlock()
        }
    }

    override fun d(): Flow<Int> {
        return dataFlow
    }

    override suspend fun a(): Int {
        return state.b()
    }

    override suspend fun e(): Int {
        return state.d()
    }

}
