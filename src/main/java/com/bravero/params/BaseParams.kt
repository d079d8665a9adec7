/*
 * Supplies the fields every request carries and computes the request signature. Subclasses reflect
 * their properties, including these inherited ones, into a map, then store getSign's result under
 * "sign".
 */
package com.bravero.params

import app.util.ConfigReader
import app.util.Md5Hasher
import java.util.UUID

open class BaseParams {

    internal class KeyComparator : Comparator<String> {
        override fun compare(o1: String?, o2: String?) = compareValues(o1, o2)
    }

    val appId: String = ConfigReader.getConfigValue("AppId")
    val deviceType = "android"
    /**
     * A new random UUID is made for each instance, so each request object reports its own
     * deviceNo.
     */
    val deviceNo = UUID.randomUUID().toString()

    /**
     * Keys are sorted by natural string order before joining. For example, {b=2, a=1} becomes
     * "a=1&b=2", then the AppKey config value is appended and the whole string is MD5-hexed; an
     * empty map hashes the key alone.
     */
    fun getSign(map: Map<String, Any?>): String {
        val sortedMap = map.toSortedMap(KeyComparator())
        val stringBuilder = StringBuilder()
        sortedMap.forEach { (key, value) ->
            stringBuilder.append(key)
            stringBuilder.append("=")
            stringBuilder.append(value)
            stringBuilder.append("&")
        }
        if (stringBuilder.isNotEmpty())
            stringBuilder.deleteRange(stringBuilder.length - 1, stringBuilder.length)
        stringBuilder.append(ConfigReader.getConfigValue("AppKey"))
        return Md5Hasher.md5Hex(stringBuilder.toString())
    }
}
