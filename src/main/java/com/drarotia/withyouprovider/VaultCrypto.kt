/*
 * Encrypts and decrypts byte arrays in two layouts: hybrid RSA-OAEP plus AES-GCM envelopes written
 * by seal and read by open, and PIN-protected blobs written by wrapWithPin and read by
 * unwrapWithPin, which both derive their AES key through pinKey. Each writer puts a one-byte
 * format tag first, and its reader checks that tag with require before parsing the fields in the
 * order they were written, so each writer and reader pair must change together. All keys, IVs and
 * salts come from one shared SecureRandom.
 */
package com.drarotia.withyouprovider

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * The ciphertext math the vault relies on.
 *
 * Primitives used: RSA-OAEP-SHA256, AES-256-GCM and PBKDF2-HMAC-SHA256.
 */
internal object VaultCrypto {
    /**
     * This is only the default count. Each PIN blob records the count it used, so changing this
     * value still lets older blobs unwrap.
     */
    const val PBKDF2_ITERATIONS = 150_000
    private const val RSA = "RSA/ECB/OAEPPadding"
    private const val AES = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    private const val IV_BYTES = 12
    private const val SALT_BYTES = 16
    /**
     * Both layouts start with this byte, and the readers reject any other value with
     * IllegalArgumentException.
     */
    private const val FORMAT: Byte = 1

    /**
     * seal and open share this one spec, which sets SHA-256 for both the OAEP digest and MGF1, so
     * a key wrapped by one is always unwrapped with the same parameters.
     */
    private val OAEP = OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT,
    )

    // One SecureRandom for the whole process.
    private val random = SecureRandom()

    /** 2048-bit RSA. */
    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes, the form that PublicKey.encoded produces for RSA
     * keys.
     */
    fun publicKey(encoded: ByteArray): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))

    /**
     * Expects PKCS#8 bytes, the form that PrivateKey.encoded produces for RSA keys.
     */
    fun privateKey(encoded: ByteArray): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(encoded))

    /**
     * Encrypt data for the holder of the matching private key.
     *
     * A fresh AES-256-GCM key encrypts the data, and RSA-OAEP wraps that key.
     */
    fun seal(publicKey: PublicKey, plaintext: ByteArray): ByteArray {
        // A new data key for every call means a (key, IV) pair is never reused between two seals.
        val dek = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()

        // A 2048-bit key gives a 256-byte wrapped key, so the header is 1 + 2 + 256 + 12 = 271
        // bytes, and the AES output is the plaintext plus a 16-byte tag.
        val wrappedDek = Cipher.getInstance(RSA).apply {
            init(Cipher.ENCRYPT_MODE, publicKey, OAEP)
        }.doFinal(dek.encoded)

        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val data = Cipher.getInstance(AES).apply {
            init(Cipher.ENCRYPT_MODE, dek, GCMParameterSpec(GCM_TAG_BITS, iv))
        }.doFinal(plaintext)

        // format | dek length | wrapped dek | iv | data
        return ByteBuffer.allocate(1 + 2 + wrappedDek.size + IV_BYTES + data.size)
            .put(FORMAT)
            .putShort(wrappedDek.size.toShort())
            .put(wrappedDek)
            .put(iv)
            .put(data)
            .array()
    }

    fun open(privateKey: PrivateKey, sealed: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(sealed)
        require(buffer.get() == FORMAT) { "unknown sealed format" }

        // The mask reads the length as unsigned, so values up to 65535 survive the round trip.
        // Input that is too short throws BufferUnderflowException.
        val wrappedDek = ByteArray(buffer.short.toInt() and 0xFFFF).also(buffer::get)
        val iv = ByteArray(IV_BYTES).also(buffer::get)
        // The rest of the buffer is the ciphertext plus its tag. If the data was tampered with or
        // the key is wrong, doFinal throws AEADBadTagException, which open does not translate.
        val data = ByteArray(buffer.remaining()).also(buffer::get)

        val dek = Cipher.getInstance(RSA).run {
            init(Cipher.DECRYPT_MODE, privateKey, OAEP)
            SecretKeySpec(doFinal(wrappedDek), "AES")
        }
        return Cipher.getInstance(AES).run {
            init(Cipher.DECRYPT_MODE, dek, GCMParameterSpec(GCM_TAG_BITS, iv))
            doFinal(data)
        }
    }

    /** Wrap a secret under a PIN. */
    fun wrapWithPin(
        pin: String,
        secret: ByteArray,
        iterations: Int = PBKDF2_ITERATIONS,
    ): ByteArray {
        // A fresh salt and IV on every call mean the same PIN and secret give different output
        // each time.
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)

        // The output is a 33-byte header (1 + 4 + 16 + 12) followed by the secret's length plus a
        // 16-byte tag.
        val data = Cipher.getInstance(AES).apply {
            init(Cipher.ENCRYPT_MODE, pinKey(pin, salt, iterations), GCMParameterSpec(GCM_TAG_BITS, iv))
        }.doFinal(secret)

        // format | iterations | salt | iv | data
        return ByteBuffer.allocate(1 + 4 + salt.size + iv.size + data.size)
            .put(FORMAT)
            .putInt(iterations)
            .put(salt)
            .put(iv)
            .put(data)
            .array()
    }

    fun unwrapWithPin(pin: String, wrapped: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(wrapped)
        require(buffer.get() == FORMAT) { "unknown PIN format" }

        // The stored count is replayed here, so the key is derived exactly as it was when the blob
        // was wrapped.
        val iterations = buffer.int
        val salt = ByteArray(SALT_BYTES).also(buffer::get)
        val iv = ByteArray(IV_BYTES).also(buffer::get)
        val data = ByteArray(buffer.remaining()).also(buffer::get)

        return try {
            Cipher.getInstance(AES).run {
                init(Cipher.DECRYPT_MODE, pinKey(pin, salt, iterations), GCMParameterSpec(GCM_TAG_BITS, iv))
                doFinal(data)
            }
        } catch (wrongPin: AEADBadTagException) {
            // Only an authentication failure becomes BadPin. A bad format byte or truncated input
            // still throws IllegalArgumentException or BufferUnderflowException.
            throw BadPin()
        }
    }

    private fun pinKey(pin: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        // A 256-bit derived key gives AES-256. PBEKeySpec throws IllegalArgumentException if the
        // iteration count is not positive.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        try {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
            return SecretKeySpec(key.encoded, "AES")
        } finally {
            // The finally block clears the password copy held by the spec even when key derivation
            // throws.
            spec.clearPassword()
        }
    }

    /** GCM could not authenticate: a wrong PIN, or data that was not wrapped with it. */
    class BadPin : Exception("wrong PIN")
}
