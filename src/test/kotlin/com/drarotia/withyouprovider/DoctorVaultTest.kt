/*
 * Exercises DoctorVaultModule end to end with the Keystore calls routed through KeystoreStandIn,
 * and VaultCrypto and PinAttempts directly. The tests cover PIN unlock against seal, the PIN
 * countdown and lockout, biometric unlock and cancel, enrolling without fingerprint, remove, and
 * biometricStatus against ShadowBiometricManager. The last three tests call VaultCrypto and
 * PinAttempts without the module, to pin down tamper detection, per-blob iteration counts and an
 * exhausted counter.
 */
package com.drarotia.withyouprovider

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import com.drarotia.withyouprovider.stubs.KeystoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class DoctorVaultTest {

    private lateinit var vault: DoctorVaultModule

    @Before
    fun setUp() {
        // KeystoreStandIn is installed before the module is made, so its pairs start empty for
        // each test and the module's Keystore calls reach it.
        KeystoreStandIn.install()
        vault = module("DoctorVault")
    }

    private fun enroll(fingerprint: Boolean) =
        call { vault.enroll("dr-1", "2468", fingerprint, "vault.dr-1", it) }.resolved()

    private fun unlock(pin: String) = call { vault.unlockWithPin("dr-1", pin, it) }

    private fun decode(text: Any?) = Base64.decode(text as String, Base64.DEFAULT)

    @Test
    fun pinUnlockGivesTheKeyThatOpensWhatWasSealed() {
        enroll(fingerprint = false)
        val report = "Hb 13.2 g/dL".toByteArray()
        // The report is sealed before any unlock, showing that seal needs only the public key.
        val sealed = call { vault.seal("dr-1", Base64.encodeToString(report, Base64.NO_WRAP), it) }.resolved()

        // The Base64 that unlock resolves decodes to private-key bytes that VaultCrypto.privateKey
        // turns back into the key that opens the seal.
        val key = VaultCrypto.privateKey(decode(unlock("2468").resolved()))
        assertArrayEquals(report, VaultCrypto.open(key, decode(sealed)))
    }

    @Test
    fun wrongPinsCountDownToLockedAndARightPinResetsTheCount() {
        enroll(fingerprint = false)
        unlock("0000").rejected("E_WRONG_PIN")
        unlock("2468").resolved()
        assertEquals(5, call { vault.pinAttemptsLeft("dr-1", it) }.resolved())

        for (left in listOf(4, 3, 2, 1)) {
            val wrong = unlock("0000")
            wrong.rejected("E_WRONG_PIN")
            assertEquals("Wrong PIN; $left attempts left.", wrong.message)
        }
        unlock("0000").rejected("E_LOCKED")
        unlock("2468").rejected("E_LOCKED")
        assertEquals(0, call { vault.pinAttemptsLeft("dr-1", it) }.resolved())
    }

    @Test
    fun biometricUnlockGivesTheSameSecretAndRejectsACancel() {
        enroll(fingerprint = true)
        // The PIN unlock's Base64 is the reference, so the biometric path must give back the very
        // same string.
        val secret = unlock("2468").resolved()

        val unlocked = call { vault.unlockWithBiometric("dr-1", "Unlock With You", it) }
        // The shadow completes the prompt the module is currently showing, which runs
        // onAuthenticationSucceeded.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(secret, unlocked.resolved())

        val cancelled = call { vault.unlockWithBiometric("dr-1", "Unlock With You", it) }
        // A user cancel arrives through onAuthenticationError, not through the negative button,
        // and still rejects with E_BIOMETRIC.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        cancelled.rejected("E_BIOMETRIC")
    }

    @Test
    fun biometricUnlockOfAVaultWithoutFingerprintRejects() {
        enroll(fingerprint = false)
        call { vault.unlockWithBiometric("dr-1", "Unlock With You", it) }.rejected("E_NO_BIOMETRIC")
    }

    @Test
    fun removeForgetsTheVaultAndItsKeystoreKey() {
        enroll(fingerprint = true)
        call { vault.remove("dr-1", it) }.resolved()
        // After remove, each call that goes through aliasOf must reject E_NOT_ENROLLED, and the
        // Keystore pair under "vault.dr-1" must be gone.
        unlock("2468").rejected("E_NOT_ENROLLED")
        call { vault.seal("dr-1", "AA==", it) }.rejected("E_NOT_ENROLLED")
        call { vault.pinAttemptsLeft("dr-1", it) }.rejected("E_NOT_ENROLLED")
        assertFalse("vault.dr-1" in KeystoreStandIn.pairs)
    }

    @Test
    fun biometricStatusFollowsTheManager() {
        val manager = Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
        manager.setCanAuthenticate(true)
        assertEquals("available", call { vault.biometricStatus(it) }.resolved())
        // setAuthenticatorType is the shadow's way of setting the value canAuthenticate returns; 0
        // then gives control back to setCanAuthenticate.
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        assertEquals("none_enrolled", call { vault.biometricStatus(it) }.resolved())
        manager.setAuthenticatorType(0)
        manager.setCanAuthenticate(false)
        assertEquals("unavailable", call { vault.biometricStatus(it) }.resolved())
    }

    @Test
    fun aTamperedSealDoesNotOpen() {
        val pair = VaultCrypto.newKeyPair()
        val sealed = VaultCrypto.seal(pair.public, "note".toByteArray())
        // Changing only the last byte of the sealed data is enough for open to fail its
        // authentication-tag check.
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { VaultCrypto.open(pair.private, sealed) }
    }

    @Test
    fun aPinBlobOpensWithItsOwnIterationCount() {
        // unwrapWithPin is given no iteration count, yet it must open a blob made with 1 000
        // iterations, and reject a different PIN with BadPin.
        val wrapped = VaultCrypto.wrapWithPin("1357", "secret".toByteArray(), iterations = 1_000)
        assertArrayEquals("secret".toByteArray(), VaultCrypto.unwrapWithPin("1357", wrapped))
        assertThrows(VaultCrypto.BadPin::class.java) { VaultCrypto.unwrapWithPin("7531", wrapped) }
    }

    @Test
    fun aStoredCountAboveFiveLeavesNoneAndOpensNothing() {
        // The reader reports 7 for every alias and the writer fails the test if it is called, so
        // the exhausted path must neither write the counter nor run the check.
        val attempts = PinAttempts({ 7 }, { _, _ -> error("no write once exhausted") })
        assertEquals(0, attempts.left("a"))
        assertEquals(PinAttempts.Outcome.Exhausted, attempts.attempt("a") { error("not checked") })
    }
}
