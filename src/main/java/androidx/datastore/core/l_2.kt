package androidx.datastore.core

import kotlinx.coroutines.flow.Flow

internal interface l_2 {

    suspend fun <T> b(block: suspend (Boolean) -> T): T

    suspend fun <T> c(block: suspend () -> T): T

    fun d(): Flow<Int>

    suspend fun a(): Int

    suspend fun e(): Int
}
