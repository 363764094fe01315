package com.valtavik.template.dal

import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

object AppUpdateApiClient {
    interface AppUpdateApiService {
        /** GET of the named file under the base URL. */
        @GET("{fileName}")
        fun getUpdateInfo(@Path("fileName") fileName: String): Call<JsonElement>
    }
}
