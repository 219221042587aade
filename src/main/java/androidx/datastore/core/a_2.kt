package androidx.datastore.core

import java.util.concurrent.atomic.AtomicInteger

internal class a_2(initial: Int) {

    private val value = AtomicInteger(initial)

    fun b(): Int = value.get()

    fun d(): Int = value.incrementAndGet()
}
