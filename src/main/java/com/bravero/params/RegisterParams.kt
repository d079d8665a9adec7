/*
 * Adds userType to the credentials map: reflection over RegisterParams also picks up username and
 * password from CredentialsParams, so the same MD5 password hashing is repeated here before
 * signing.
 */
package com.bravero.params

import app.util.Md5Hasher
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class RegisterParams(
    username: String,
    password: String,
    private var userType: Int
) : CredentialsParams(username, password) {

    override fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        RegisterParams::class.memberProperties.forEach {
            it.isAccessible = true
            map[it.name] = "${it.get(this)}"
        }
        map["password"] = Md5Hasher.md5Hex(map["password"] as String)
        map["sign"] = getSign(map)
        return map
    }
}
