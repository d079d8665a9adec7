/*
 * Builds a signed username/password map: reflection gathers both fields and the inherited base
 * fields, the password becomes its MD5 hex, and signing follows, so the sign covers the hashed
 * value.
 */
package com.bravero.params

import app.util.Md5Hasher
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

open class CredentialsParams(
    protected var username: String,
    password: String
) : BaseParams() {

    protected var password: String = password

    open fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        CredentialsParams::class.memberProperties.forEach {
            it.isAccessible = true
            map[it.name] = "${it.get(this)}"
        }
        map["password"] = Md5Hasher.md5Hex(map["password"] as String)
        map["sign"] = getSign(map)
        return map
    }
}
