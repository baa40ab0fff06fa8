/*
 * Gives React Native a per-doctor key vault: enroll makes a key pair, stores its public half, a
 * PIN-wrapped copy of the private half and, optionally, a copy sealed to a biometric-bound
 * Keystore key, all in preferences under "doctorId.field". The unlock calls hand back the private
 * key's encoded bytes as Base64, seal encrypts caller data to the stored public key, and remove
 * forgets everything. Every entry point except biometricStatus runs inside vault(), which turns
 * any thrown exception into an E_VAULT rejection. aliasOf must succeed before unlock, seal or
 * pinAttemptsLeft do any work, so a never-enrolled doctor is rejected E_NOT_ENROLLED first.
 */
package com.drarotia.withyouprovider

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.drarotia.withyouprovider.specs.NativeDoctorVaultSpec
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey

/**
 * Keeps each doctor's private key on the phone: wrapped under the doctor's PIN and, where the
 * doctor allows it, a second copy sealed for an Android Keystore key that only a strong biometric
 * unlocks. Everything else lives in the app's private preferences, per doctorId.
 */
class DoctorVaultModule(private val ctx: ReactApplicationContext) : NativeDoctorVaultSpec(ctx) {

    /**
     * One preferences file holds every doctor's entries; they are kept apart only by the doctorId
     * prefix that key() adds, while attempt counters are kept apart by alias.
     */
    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Committed before the PIN is checked, so a crash mid-check still costs a try.
    private val attempts = PinAttempts(
        { alias -> prefs.getInt(attemptsKey(alias), 0) },
        { alias, value -> prefs.edit().putInt(attemptsKey(alias), value).commit() },
    )

    /**
     * Enrolling again for the same doctorId replaces the key pair and the PIN copy, and sets the
     * new alias's attempt count to 0.
     */
    override fun enroll(doctorId: String, pin: String, allowFingerprint: Boolean, alias: String, promise: Promise) =
        vault(promise) {
            val pair = VaultCrypto.newKeyPair()
            // These encoded private-key bytes are the secret that both the PIN copy and the
            // biometric copy protect, and the bytes that both unlock paths return as Base64.
            val secret = pair.private.encoded
            // The old biometric copy is removed first, so re-enrolling without fingerprint cannot
            // leave an older sealed copy behind. The edit is only committed after the Keystore key
            // is made, so if key generation throws, none of these writes lands.
            val edit = prefs.edit()
                .putString(key(doctorId, ALIAS), alias)
                .putString(key(doctorId, PUBLIC), encode(pair.public.encoded))
                .putString(key(doctorId, PIN_COPY), encode(VaultCrypto.wrapWithPin(pin, secret)))
                .remove(key(doctorId, BIOMETRIC_COPY))
                .putInt(attemptsKey(alias), 0)
            if (allowFingerprint) {
                // Sealing needs only the Keystore public key, which works without a biometric; the
                // biometric is required later, when the private half decrypts.
                edit.putString(key(doctorId, BIOMETRIC_COPY), encode(VaultCrypto.seal(newBiometricKey(alias), secret)))
            }
            // commit() writes synchronously, so the promise resolves only after the vault is on
            // disk.
            edit.commit()
            promise.resolve(null)
        }

    override fun unlockWithPin(doctorId: String, pin: String, promise: Promise) = vault(promise) {
        val alias = aliasOf(doctorId, promise) ?: return@vault
        // An alias without a PIN copy makes `!!` throw here, and vault() rejects the call with
        // E_VAULT.
        val wrapped = decode(prefs.getString(key(doctorId, PIN_COPY), null)!!)
        // The unwrap runs inside attempts.attempt, and each of its three outcomes settles the
        // promise exactly once below.
        when (val outcome = attempts.attempt(alias) { VaultCrypto.unwrapWithPin(pin, wrapped) }) {
            is PinAttempts.Outcome.Opened -> promise.resolve(encode(outcome.secret))
            is PinAttempts.Outcome.Wrong -> promise.reject("E_WRONG_PIN", "Wrong PIN; ${outcome.left} attempts left.")
            PinAttempts.Outcome.Exhausted -> promise.reject("E_LOCKED", "Too many wrong PINs.")
        }
    }

    /**
     * The outer vault() only covers building and showing the prompt; the promise is settled later,
     * on the main executor, by the cancel button or by one of the callbacks.
     */
    override fun unlockWithBiometric(doctorId: String, promptTitle: String, promise: Promise) = vault(promise) {
        val alias = aliasOf(doctorId, promise) ?: return@vault
        val sealed = prefs.getString(key(doctorId, BIOMETRIC_COPY), null)
            ?: return@vault promise.reject("E_NO_BIOMETRIC", "This vault was enrolled without fingerprint.")
        // The Keystore key may be used for a few seconds after a strong biometric; the prompt
        // needs no crypto object.
        BiometricPrompt.Builder(ctx)
            .setTitle(promptTitle)
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .setNegativeButton("Cancel", ctx.mainExecutor) { _, _ -> promise.reject("E_BIOMETRIC", "Cancelled.") }
            .build()
            .authenticate(CancellationSignal(), ctx.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                // This callback has its own vault(), because it runs after the outer call has
                // returned. A Keystore failure here, for example once the AUTH_SECONDS window has
                // closed, still rejects with E_VAULT.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = vault(promise) {
                    // AndroidKeyStore entries take no password, hence null.
                    val key = keystore().getKey(alias, null) as PrivateKey
                    promise.resolve(encode(VaultCrypto.open(key, decode(sealed))))
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    promise.reject("E_BIOMETRIC", errString.toString())
                }
            })
    }

    /**
     * The alias is looked up only to reject unenrolled doctors. Sealing uses the stored public key
     * alone, so it works while the vault is locked.
     */
    override fun seal(doctorId: String, clearDataBase64: String, promise: Promise) = vault(promise) {
        aliasOf(doctorId, promise) ?: return@vault
        val publicKey = VaultCrypto.publicKey(decode(prefs.getString(key(doctorId, PUBLIC), null)!!))
        promise.resolve(encode(VaultCrypto.seal(publicKey, decode(clearDataBase64))))
    }

    /**
     * remove does not require enrollment: for an unknown doctorId nothing is found and the promise
     * still resolves null.
     */
    override fun remove(doctorId: String, promise: Promise) = vault(promise) {
        // The alias must be read before the fields are removed, because the attempt counter and
        // the Keystore entry are both keyed by it.
        val alias = prefs.getString(key(doctorId, ALIAS), null)
        val edit = prefs.edit()
        listOf(ALIAS, PUBLIC, PIN_COPY, BIOMETRIC_COPY).forEach { edit.remove(key(doctorId, it)) }
        if (alias != null) edit.remove(attemptsKey(alias))
        edit.commit()
        // The preferences are committed before the Keystore entry is deleted. If deleteEntry
        // throws, the vault data is already gone and the promise rejects with E_VAULT.
        if (alias != null) keystore().deleteEntry(alias)
        promise.resolve(null)
    }

    override fun pinAttemptsLeft(doctorId: String, promise: Promise) = vault(promise) {
        val alias = aliasOf(doctorId, promise) ?: return@vault
        promise.resolve(attempts.left(alias))
    }

    override fun biometricStatus(promise: Promise) {
        // canAuthenticate(authenticators) and the Keystore's biometric-only keys need Android R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return promise.resolve("unavailable")
        // If the system service is null, the when gets null and falls through to "unavailable".
        promise.resolve(when (ctx.getSystemService(BiometricManager::class.java)?.canAuthenticate(BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
            else -> "unavailable"
        })
    }

    /** A Keystore RSA pair under [alias] whose private key only a strong biometric unlocks. */
    private fun newBiometricKey(alias: String): PublicKey =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE).apply {
            // The pair is generated inside AndroidKeyStore. Its private key decrypts with
            // OAEP/SHA-256 only, and only for AUTH_SECONDS after a strong biometric.
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(AUTH_SECONDS, KeyProperties.AUTH_BIOMETRIC_STRONG)
                    .build(),
            )
        }.generateKeyPair().public

    /**
     * AndroidKeyStore must be loaded, with a null parameter, before entries can be read or
     * deleted.
     */
    private fun keystore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /** The doctor's Keystore alias, or null once the promise is rejected E_NOT_ENROLLED. */
    private fun aliasOf(doctorId: String, promise: Promise): String? {
        val alias = prefs.getString(key(doctorId, ALIAS), null)
        if (alias == null) promise.reject("E_NOT_ENROLLED", "No vault for this doctor.")
        return alias
    }

    /** Runs [block]; any exception it throws rejects the promise E_VAULT. */
    private fun vault(promise: Promise, block: () -> Unit) {
        // Only Exception is caught, so Errors still propagate. A message-less exception is
        // reported by its simple class name.
        try { block() } catch (e: Exception) {
            promise.reject("E_VAULT", e.message ?: e.javaClass.simpleName, e)
        }
    }

    /**
     * For example, key("dr-1", PIN_COPY) gives "dr-1.pin", and attemptsKey("vault.dr-1") gives
     * "attempts.vault.dr-1".
     */
    private fun key(doctorId: String, field: String) = "$doctorId.$field"
    private fun attemptsKey(alias: String) = "attempts.$alias"
    /**
     * NO_WRAP keeps the Base64 on one line for JavaScript; decode with DEFAULT reads that form as
     * well as wrapped text.
     */
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decode(text: String) = Base64.decode(text, Base64.DEFAULT)

    companion object {
        private const val PREFS = "doctor_vault"
        private const val KEYSTORE = "AndroidKeyStore"
        // This is the timeout, in seconds, passed to setUserAuthenticationParameters for the
        // biometric key.
        private const val AUTH_SECONDS = 10
        private const val ALIAS = "alias"
        private const val PUBLIC = "public"
        private const val PIN_COPY = "pin"
        private const val BIOMETRIC_COPY = "biometric"
    }
}
