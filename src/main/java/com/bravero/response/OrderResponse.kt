/*
 * Holds a server reply's status code, message and a nullable order identifier.
 */
package com.bravero.response

data class OrderResponse(
    val code: Int,
    val msg : String,
    val orderId : String?
)
