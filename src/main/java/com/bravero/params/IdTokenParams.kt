/*
 * Turns an ID token into a signed request map of idToken plus the inherited base fields, with
 * getSign's result stored under "sign".
 */
package com.bravero.params

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class IdTokenParams(private var idToken: String) : BaseParams() {

    fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        IdTokenParams::class.memberProperties.forEach {
            it.isAccessible = true
            map[it.name] = "${it.get(this)}"
        }
        map["sign"] = getSign(map)
        return map
    }
}
