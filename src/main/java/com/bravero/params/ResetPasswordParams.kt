/*
 * Builds the signed reset map: reflection collects newPassword, the inherited validCode and email,
 * and the base fields. newPassword is replaced by its MD5 hex before signing, while validCode is
 * sent as given.
 */
package com.bravero.params

import app.util.Md5Hasher
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class ResetPasswordParams(
    newPassword: String,
    validCode: String,
    email: String
) : VerifyCodeParams(validCode, email) {

    private var newPassword: String = newPassword

    override fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        ResetPasswordParams::class.memberProperties.forEach {
            it.isAccessible = true
            map[it.name] = "${it.get(this)}"
        }
        map["newPassword"] = Md5Hasher.md5Hex(map["newPassword"] as String)
        map["sign"] = getSign(map)
        return map
    }
}
