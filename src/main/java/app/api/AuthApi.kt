/*
 * Retrofit POST endpoints for registration, login by password, Google or Facebook, two step
 * submissions and password reset; each sends a string map as the request body and returns a Call
 * that sends nothing until executed or enqueued.
 */
package app.api

import com.bravero.api.CrResponse
import com.bravero.response.DefaultResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {

    @POST("ppDppppq/register")
    fun register(@Body userRegisterRequest: Map<String, String>): Call<CrResponse>

    @POST("ppDppppq/login")
    fun login(@Body userLoginRequest: Map<String, String>): Call<CrResponse>

    @POST("ppDppppq/loginWithGoogle")
    fun loginWithGoogle(@Body userLoginRequest: Map<String, String>): Call<CrResponse>

    @POST("ppDppppq/loginWithFacebook")
    fun loginWithFacebook(@Body userLoginRequest: Map<String, String>): Call<CrResponse>

    /**
     * Step and reset calls decode into DefaultResponse, not CrResponse.
     */
    @POST("ppDppppq/stepOne")
    fun submitStepOne(@Body stepOne: Map<String, String>): Call<DefaultResponse>

    @POST("ppDppppq/stepTwo")
    fun submitStepTwo(@Body stepTwo: Map<String, String>): Call<DefaultResponse>

    @POST("ppDppppq/resetPassword")
    fun resetPassword(@Body resetPassword: Map<String, String>): Call<DefaultResponse>

}
