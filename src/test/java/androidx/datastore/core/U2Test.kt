package androidx.datastore.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class U2Test {

    @Test
    fun locksAndCountsVersions() = runBlocking {
        val coordinator = u_2("unused")

        // While c holds the lock, b runs its block with false; afterwards the lock is free again.
        assertFalse(coordinator.c { coordinator.b { it } })
        assertTrue(coordinator.b { it })
        assertTrue(coordinator.b { it })

        assertEquals(0, coordinator.a())
        assertEquals(1, coordinator.e())
        assertEquals(2, coordinator.e())
        assertEquals(2, coordinator.a())
    }
}
