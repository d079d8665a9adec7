/*
 * Payload type for the login listener: code, message, and nullable userId, token and isReg.
 */
package com.bravero.api

data class CrResponse(
    val code: Int,
    val msg: String,
    val userId: Int?,
    val token: String?,
    val isReg: Int?
)
