/*
 * Checks the request signing and hashing in the params classes against MD5 computed here and the
 * AppKey from config.properties.
 */
package com.bravero.params

import androidx.fragment.app.FragmentActivity
import app.util.Md5Hasher
import com.bravero.api.CrSdk
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignTest {
    private val appKey = Properties()
        .apply { File("src/main/assets/config.properties").inputStream().use { load(it) } }.getProperty("AppKey")

    /**
     * Lowercase hex with two digits per byte, so a zero byte keeps both of its zeros.
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Before
    fun host() {
        // Each test gets a built but not started FragmentActivity as CrSdk's context.
        CrSdk.instance.context = Robolectric.buildActivity(FragmentActivity::class.java).get()
    }

    @Test
    fun theSignSortsTheKeysJoinsThemAndAppendsTheAppKey() {
        // Keys given as c, a, b are signed as a=1&b=2&c=3 with the AppKey appended. The Int 2 is
        // written as 2.
        val sign = BaseParams().getSign(linkedMapOf("c" to "3", "a" to "1", "b" to 2))
        assertEquals(md5("a=1&b=2&c=3$appKey"), sign)
    }

    @Test
    fun md5KeepsItsLeadingZeros() {
        // The expected digest begins with 00, which a hex conversion that drops leading zeros
        // would lose.
        assertEquals("00ef768852ca05393a4d6232c8ea1bc8", Md5Hasher.md5Hex("player12"))
    }

    @Test
    fun subclassMapsSendAndSignTheirSuperclassFields() {
        val register = RegisterParams("a@example.com", "secret123", 1).toMap()
        assertEquals("a@example.com", register["username"])
        // The password is sent as its MD5, and sign equals getSign over the same map without sign.
        assertEquals(md5("secret123"), register["password"])
        assertEquals(BaseParams().getSign(register - "sign"), register["sign"])

        // The constructor takes the new password, code and email, which appear under newPassword,
        // validCode and email.
        val reset = ResetPasswordParams("newpass456", "123456", "a@example.com").toMap()
        assertEquals(
            listOf("a@example.com", "123456", md5("newpass456")),
            listOf(reset["email"], reset["validCode"], reset["newPassword"])
        )
    }
}
