/*
 * Generic single-method callback that receives a result of type T.
 */
package com.bravero.api

interface CrListener<T> {
    fun callback(data : T)
}
