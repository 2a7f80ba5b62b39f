// Stand-in for android.org.apache.commons.codec.binary.Base64 (commons-codec as repackaged inside Android, in no
// artifact): hands on to java.util.Base64.
package android.org.apache.commons.codec.binary

object Base64 {
    @JvmStatic
    fun encodeBase64String(binaryData: ByteArray): String = java.util.Base64.getEncoder().encodeToString(binaryData)
}
