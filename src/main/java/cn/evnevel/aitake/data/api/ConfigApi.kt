/*
 * Fetches the latest app version record; Retrofit leaves a null model out of the query.
 */
package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.CommonResult
import retrofit2.http.GET
import retrofit2.http.Query

interface ConfigApi {

    @GET("/app-api/rog/config/latest-version")
    suspend fun getLatestVersion(
        @Query("model") model: String? = null
    ): CommonResult<LatestVersionData>
}
