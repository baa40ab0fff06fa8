// Stand-in for the phone's Android Keystore (a device): a JCA provider registered as
// "AndroidKeyStore" that keeps RSA key pairs in memory, with only what DoctorVaultModule calls.
// It does not enforce user authentication; Robolectric's BiometricPrompt shadow plays the sensor.
package com.drarotia.withyouprovider.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

object KeystoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore") {
    internal val pairs = mutableMapOf<String, KeyPair>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    /** Registers this provider, last, in place of any earlier one; the keys start empty. */
    fun install() {
        Security.removeProvider(name)
        pairs.clear()
        Security.addProvider(this)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "initialize with a KeyGenParameterSpec first" }
            // Only the spec's alias and key size are used, and the private key is an ordinary
            // software key, whereas Android Keystore private keys return null from getEncoded.
            return KeyPairGenerator.getInstance("RSA").apply { initialize(spec.keySize) }.generateKeyPair()
                .also { pairs[spec.keystoreAlias] = it }
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }

        /**
         * This stub throws here, whereas the Android Keystore returns a certificate for each
         * generated pair.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineContainsAlias(alias: String): Boolean = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not on the stand-in Keystore")
}
