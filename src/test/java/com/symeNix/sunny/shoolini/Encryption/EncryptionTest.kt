/*
 * Checks that Encryption.encryptUsingPublicKey, given the app context and plaintext bytes, returns
 * Base64 text that an RSA/ECB/PKCS1Padding cipher can decrypt back to the original string, using
 * the PKCS#8 private key from the test resources.
 */
package com.symeNix.sunny.shoolini.Encryption

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class EncryptionTest {
    @Test
    fun theShippedCertificatesKeyEncryptsForTheMatchingPrivateKey() {
        val encrypted = Encryption().encryptUsingPublicKey(RuntimeEnvironment.getApplication(), "GF201901:1234".toByteArray())
        val keyBytes = javaClass.getResourceAsStream("/encryption_test_key.pk8")!!.use { it.readBytes() }
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyBytes))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        // The MIME decoder skips line separators, so Base64 output that has been wrapped onto
        // several lines still decodes.
        assertEquals("GF201901:1234", String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted))))
    }
}
