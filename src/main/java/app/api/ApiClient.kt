package app.api

import android.os.Handler
import android.os.Looper
import app.util.ConfigReader
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit that every request goes through: JSON bodies by Gson, the base URL from
 * config.properties, and callbacks on the main looper, where the screens may touch their views.
 */
object ApiClient {
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ConfigReader.getConfigValue("BaseUrl"))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }
}
