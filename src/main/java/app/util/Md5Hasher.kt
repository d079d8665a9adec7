/*
 * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters.
 */
package app.util

import java.math.BigInteger
import java.security.MessageDigest

object Md5Hasher {
    fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digested = md.digest(input.toByteArray(Charsets.UTF_8))
        val hex = BigInteger(1, digested).toString(16)
        // BigInteger drops leading zero digits, for example a digest starting with byte 0x0f gives
        // 31 characters, so padding restores the full 32.
        return hex.padStart(32, '0')
    }
}
