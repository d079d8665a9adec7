/*
 * Adds validCode to the email map: reflection over this class also picks up email and the base
 * fields, and the whole set is then signed.
 */
package com.bravero.params

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

open class VerifyCodeParams(
    protected var validCode: String,
    email: String
) : EmailParams(email) {

    override fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        VerifyCodeParams::class.memberProperties.forEach {
            it.isAccessible = true
            map[it.name] = "${it.get(this)}"
        }
        map["sign"] = getSign(map)
        return map
    }
}
