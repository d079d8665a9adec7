/*
 * Holds a server reply's status code and message, checked against CrStatusCode.SUCCESS.
 */
package com.bravero.response

data class DefaultResponse(
    val code: Int,
    val msg : String
)
