/*
 * Integer result codes; buy treats only SUCCESS as a created order.
 */
package com.bravero.api

object CrStatusCode {
    const val SUCCESS = 0
    const val AHEAD = 1
    const val FAIL = -1
}
