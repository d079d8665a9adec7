/*
 * Retrofit POST endpoints to create and check an order, each sending a string map body and
 * returning an unexecuted Call.
 */
package app.api

import com.bravero.response.DefaultResponse
import com.bravero.response.OrderResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface OrderApi {

    @POST("order/create")
    fun createOrder(@Body orderParams: Map<String, String>): Call<OrderResponse>

    @POST("order/check")
    fun checkOrder(@Body orderCheckParams: Map<String, String>): Call<DefaultResponse>

}
