/*
 * Holds one purchase's order fields and turns them, with a signature, into a string map for
 * requests.
 */
package com.bravero.api

import com.bravero.params.BaseParams
import kotlin.reflect.full.memberProperties

/**
 * userId and token are read from CrSdk when the object is built; the lateinit fields must all be
 * set before toMap reads them.
 */
data class CrPaymentParams(
    val userId: Int = CrSdk.instance.userId
): BaseParams() {
    lateinit var itemId: String
    lateinit var serverId: String
    lateinit var roleId: String
    lateinit var itemName: String
    var amount: Int = 0
    lateinit var roleName: String
    lateinit var extra: String
    val token: String = CrSdk.instance.token

    // Collects every property by name, then adds the signature over them
    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, String> {
        val map = CrPaymentParams::class.memberProperties
            .associate { it.name to it.get(this) }
            .toMutableMap()
        map["sign"] = getSign(map)
        return map as Map<String, String>
    }
}
