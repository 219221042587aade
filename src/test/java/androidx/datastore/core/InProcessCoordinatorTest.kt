/*
 * Checks InProcessCoordinator's lock, tryLock and version counter in one process. The version
 * starts at 0, each increment adds one and returns the new value, and getVersion reads it
 * unchanged.
 */
package androidx.datastore.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InProcessCoordinatorTest {

    @Test
    fun locksAndCountsVersions() = runBlocking {
        val coordinator = InProcessCoordinator("unused")

        // While lock holds the mutex, tryLock runs its block with false; afterwards the lock is free again.
        assertFalse(coordinator.lock { coordinator.tryLock { it } })
        assertTrue(coordinator.tryLock { it })
        assertTrue(coordinator.tryLock { it })

        // Version starts at 0; two increments give 1 then 2, and the read afterwards still shows
        // 2.
        assertEquals(0, coordinator.getVersion())
        assertEquals(1, coordinator.incrementAndGetVersion())
        assertEquals(2, coordinator.incrementAndGetVersion())
        assertEquals(2, coordinator.getVersion())
    }
}
