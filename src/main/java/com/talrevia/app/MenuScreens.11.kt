package com.talrevia.app

/**
 * Throws [thrown] unchanged. The unchecked cast to the erased type parameter lets any
 * throwable pass through without being wrapped.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw (thrown as T)
