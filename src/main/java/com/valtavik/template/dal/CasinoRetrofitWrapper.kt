package com.valtavik.template.dal

import com.valtavik.template.dal.converters.GsonProvider
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A Retrofit for the given base URL, reading bodies with Gson.
 */
class CasinoRetrofitWrapper(baseUrl: String) {
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(GsonProvider.simpleGsonInstance))
        .build()

    fun <T> create(serviceClass: Class<T>): T = retrofit.create(serviceClass)
}
