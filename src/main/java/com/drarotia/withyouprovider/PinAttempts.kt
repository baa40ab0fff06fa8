package com.drarotia.withyouprovider

/**
 * Counts wrong PINs and reports the vault as exhausted after five in a row.
 *
 * The store is injected as plain functions.
 */
class PinAttempts(
    private val read: (alias: String) -> Int,
    private val write: (alias: String, value: Int) -> Unit,
) {
    companion object { const val MAX = 5 }

    sealed class Outcome {
        data class Opened(val secret: ByteArray) : Outcome()
        data class Wrong(val left: Int) : Outcome()
        object Exhausted : Outcome()
    }

    /**
     * Floored at 0; a stored count of 7 gives 0, not -2.
     */
    fun left(alias: String): Int = (MAX - read(alias)).coerceAtLeast(0)

    /**
     * One PIN guess. [check] returns the secret, or throws [VaultCrypto.BadPin] on a wrong PIN.
     */
    fun attempt(alias: String, check: () -> ByteArray): Outcome {
        if (read(alias) >= MAX) return Outcome.Exhausted
        // Exceptions other than BadPin propagate, and the raised count stays.
        val n = read(alias) + 1
        write(alias, n) // count before checking, so a crash mid-check still costs a try
        return try {
            val secret = check()
            write(alias, 0) // success resets
            Outcome.Opened(secret)
        } catch (e: VaultCrypto.BadPin) {
            // After 3 earlier misses, n is 4 and gives Wrong(1); the fifth miss gives Exhausted,
            // not Wrong(0).
            if (n >= MAX) Outcome.Exhausted else Outcome.Wrong(MAX - n)
        }
    }
}
