/*
 * Declares the Retrofit endpoints for shared media sets: creating a share from media IDs or a
 * whole album, listing owned and visited shares, reading a share and its media, uploading, adding
 * or removing media, deleting shares or visit entries, saving a shared item to one's own photos,
 * and paging access records. Every call is a suspend function returning a CommonResult wrapper,
 * and every JSON-body call sets its Content-Type header explicitly. Viewing calls identify a share
 * by its string token, while owner actions use the integer shareId. Paged calls start at pageNo 1
 * with pageSize 10 unless told otherwise. In uploadMedia, Retrofit leaves out any part whose value
 * is null, so only the metadata the caller supplies is sent.
 */
package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.CommonResult
import cn.evnevel.aitake.data.model.PageData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * 共享媒体集 API
 */
interface MediaShareApi {

    /** 创建共享（可直接指定媒体ID列表） */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-share/create")
    suspend fun createShare(
        @Body request: MediaShareCreateRequest
    ): CommonResult<MediaShareCreateDto>

    /** 按相册批量创建共享 */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-share/create-by-album")
    suspend fun createShareByAlbum(
        @Body request: MediaShareCreateByAlbumRequest
    ): CommonResult<MediaShareCreateDto>

    /** 我拥有的共享列表 */
    @GET("/app-api/rog/media-share/my-shares")
    suspend fun getMyShares(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): CommonResult<PageData<MediaShareMyShareItemDto>>

    /** 我访问过的共享列表 */
    @GET("/app-api/rog/media-share/my-visits")
    suspend fun getMyVisits(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): CommonResult<PageData<MediaShareMyVisitItemDto>>

    /** 获取共享详情。 */
    @GET("/app-api/rog/media-share/info")
    suspend fun getShareInfo(
        @Query("token") token: String
    ): CommonResult<MediaShareInfoDto>

    /** 获取共享媒体分页列表。 */
    @GET("/app-api/rog/media-share/media/page")
    suspend fun getShareMediaPage(
        @Query("token") token: String,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): CommonResult<PageData<MediaShareMediaItemDto>>

    /** 上传媒体到共享 */
    @POST("/app-api/rog/media-share/upload-media")
    @Multipart
    suspend fun uploadMedia(
            @Part file: MultipartBody.Part,
            @Part("shareId") shareId: RequestBody?,
            @Part("fileCreateTime") fileCreateTime: RequestBody? = null,
            @Part("width") width: RequestBody? = null,
            @Part("height") height: RequestBody? = null,
            @Part("duration") duration: RequestBody? = null,
            @Part("latitude") latitude: RequestBody? = null,
            @Part("longitude") longitude: RequestBody? = null
    ): CommonResult<Long>

    /** 向共享添加已有媒体 */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-share/add-medias")
    suspend fun addMedias(
        @Body request: MediaShareAddMediasRequest
    ): CommonResult<Boolean?>

    /**
     * The shareId goes in the query string, not a body, and the nullable Boolean result means
     * callers must handle a missing flag.
     */
    @DELETE("/app-api/rog/media-share/delete-share")
    suspend fun deleteShare(
        @Query("shareId") shareId: Int
    ): CommonResult<Boolean?>

    /**
     * Keyed by relationId rather than shareId, so removing a visited entry needs that relation's
     * own id.
     */
    @DELETE("/app-api/rog/media-share/delete-visit")
    suspend fun deleteVisit(
        @Query("relationId") relationId: Int
    ): CommonResult<Boolean?>

    /**
     * Sent as POST with a JSON body, unlike the two DELETE calls above that carry their key as a
     * query parameter.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-share/remove-medias")
    suspend fun removeMedias(
        @Body request: MediaShareRemoveMediasRequest
    ): CommonResult<Boolean?>

    /** 保存单张共享媒体到我的相册。 */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-share/save-to-my-photos")
    suspend fun saveToMyPhotos(
        @Body request: MediaShareSaveToMyPhotosRequest
    ): CommonResult<Boolean?>

    /**
     * Pages the access records of one share, addressed by its integer shareId and using the same
     * paging defaults as the listing calls.
     */
    @GET("/app-api/rog/media-share/access-record/page")
    suspend fun getShareAccessRecordPage(
        @Query("shareId") shareId: Int,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): CommonResult<PageData<MediaShareAccessRecordDto>>
}
