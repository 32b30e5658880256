/*
 * Declares three GET endpoints as suspend functions and builds the Retrofit client that serves
 * them. create combines Gson conversion, the RxJava2 and coroutine call adapters and an OkHttp
 * client into a generated implementation, and it builds fresh instances on every call.
 */
package com.syrerix.tvtubetv.Network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface TvApiService {

    @GET("init_tv_compressed__2_0.php")
    suspend fun initTv(): TvNet.Result

    @GET("visitor_statistics___v_2_0.php")
    suspend fun sendStatistics(@Query("product") product: String): StatisticsNet.Result

    @GET("test_api.php")
    suspend fun testApi(): TestNet.Result

    companion object {
        fun create() : TvApiService{
            // The base URL comes from the tvtubetv.baseUrl system property when it is set, and
            // otherwise from a built-in default; Retrofit requires it to end with a slash.
            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("tvtubetv.baseUrl") ?: "https://media.example/api/rest/")
                .client(requestHeader)
                .build()

            return retrofit.create(TvApiService::class.java)
        }

        /**
         * This is a getter, not a stored value, so every read builds a new client with 30-second
         * read, connect and write timeouts.
         */
        private val requestHeader: OkHttpClient
            get() {
                return OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()
            }
    }

}
