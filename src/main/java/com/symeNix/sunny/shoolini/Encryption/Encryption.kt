/*
 * Encrypts a byte array with the RSA public key read from an X.509 certificate in the app's assets
 * and returns the ciphertext as Base64 text. extractPublicKeyFromCertificate parses the bundled
 * certificate, logs its expiry date and returns null on any failure. encryptUsingPublicKey uses
 * that key with PKCS#1 v1.5 padding and returns an empty string on any exception, so callers
 * cannot tell a failure from a result except by checking for empty output.
 */
package com.symeNix.sunny.shoolini.Encryption

import android.content.Context
import org.apache.commons.codec.binary.Base64
import android.util.Log

import java.io.InputStream
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.crypto.Cipher

class Encryption {

    private fun extractPublicKeyFromCertificate(context: Context): PublicKey? {
        var fileInputStream: InputStream? = null
        var publicKey: PublicKey? = null
        try {
            fileInputStream = context.assets.open("Aaddoo_cert.crt")
            val certFactory = CertificateFactory.getInstance("X.509")
            val x509Certificate = certFactory.generateCertificate(fileInputStream) as X509Certificate
            publicKey = x509Certificate.publicKey
            Log.e("EXPIRE KEY => ", x509Certificate.notAfter.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Runs whether or not parsing succeeded, so the asset stream is closed on both
                // paths.
                fileInputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return publicKey
    }

    fun encryptUsingPublicKey(context: Context, dataToEncrypted: ByteArray): String {
        try {
            val pk = extractPublicKeyFromCertificate(context)
            val cipher: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, pk)
            // With PKCS#1 padding the input must be at least 11 bytes shorter than the key's
            // modulus; longer input throws and the method returns an empty string.
            val enData = cipher.doFinal(dataToEncrypted)
            print(enData)
            return Base64.encodeBase64String(enData)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }
}
