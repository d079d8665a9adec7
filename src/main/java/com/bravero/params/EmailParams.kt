/*
 * Builds a signed map of email and the inherited base fields; it is open so VerifyCodeParams can
 * extend it and override toMap.
 */
package com.bravero.params

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

open class EmailParams(protected var email: String) : BaseParams() {

    open fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        EmailParams::class.memberProperties.forEach {
            it.isAccessible = true
            map[it.name] = "${it.get(this)}"
        }
        map["sign"] = getSign(map)
        return map
    }
}
