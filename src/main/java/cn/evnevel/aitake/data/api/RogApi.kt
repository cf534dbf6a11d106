/*
 * Declares the Retrofit service that maps album, media, tag, star, album-sharing, device, search,
 * user, payment, duplicate-image and feedback operations onto HTTP endpoints under /app-api.
 * Retrofit builds a proxy from these annotations. Each method is a suspend function, so a call
 * returns the decoded body on the caller's coroutine, or throws when the HTTP exchange fails.
 * Every response is wrapped in CommonResult, and list endpoints page through PageData using pageNo
 * and pageSize. Nullable query and part arguments default to null and are then left out of the
 * request, so one method can serve many filter combinations.
 */
package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.AlbumInfoDto
import cn.evnevel.aitake.data.model.ApplePayVerifyRequest
import cn.evnevel.aitake.data.model.CommonResult
import cn.evnevel.aitake.data.model.DuplicateGroupsDataDto
import cn.evnevel.aitake.data.model.MediaFileDateGroupDto
import cn.evnevel.aitake.data.model.MediaFileDto
import cn.evnevel.aitake.data.model.PageData
import cn.evnevel.aitake.data.model.TagInfo
import cn.evnevel.aitake.data.model.TagPageItem
import cn.evnevel.aitake.data.model.UpdateUserProfileRequest
import cn.evnevel.aitake.data.model.UserProfileDto
import cn.evnevel.aitake.data.model.VipLimitDto
import cn.evnevel.aitake.data.model.VipPayRequest
import cn.evnevel.aitake.data.model.VipPlanDto

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * ROG REST API 接口定义
 *
 * 包含相册、媒体文件、收藏、标签、相册协作、上传等操作
 */
interface RogApi {

    // ==================== 相册 ====================

    @GET("/app-api/rog/album-info/page")
    suspend fun getAlbumInfoPage(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("albumName") albumName: String? = null,
    ): CommonResult<PageData<AlbumInfoDto>>

    /**
     * Returns the whole album list in one call with no paging arguments, unlike getAlbumInfoPage
     * above.
     */
    @GET("/app-api/rog/album-info/select-list-data")
    suspend fun getAlbumSelectList(): CommonResult<List<AlbumInfoDto>>

    /**
     * Posts CreateAlbumRequest as JSON. Unlike the update and delete calls, the payload is an Int
     * rather than a nullable Boolean.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-info/create")
    suspend fun createAlbum(@Body body: CreateAlbumRequest): CommonResult<Int>

    /**
     * The Boolean? payload means callers must handle a null data field as well as true and false.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-info/update")
    suspend fun updateAlbum(@Body body: UpdateAlbumRequest): CommonResult<Boolean?>

    /**
     * The id is sent only as a query parameter, so id = 7 becomes ?id=7 on the delete path, and no
     * body is sent.
     */
    @DELETE("/app-api/rog/album-info/delete")
    @Headers("Content-Type: application/json")
    suspend fun deleteAlbum(@Query("id") id: Int): CommonResult<Boolean?>

    /** 将素材移出相册 */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-info/remove-media")
    suspend fun removeFromAlbum(@Body body: RemoveFromAlbumRequest): CommonResult<Boolean?>

    /**
     * Sets the cover through PUT with a JSON body; removeAlbumCover below is its counterpart.
     */
    @Headers("Content-Type: application/json")
    @PUT("/app-api/rog/album-info/update-cover")
    suspend fun updateAlbumCover(@Body body: AlbumCoverUpdateRequest): CommonResult<Boolean?>

    /**
     * Takes only the query id. Because PUT carries a body and none is declared, Retrofit sends an
     * empty one.
     */
    @PUT("/app-api/rog/album-info/remove-cover")
    suspend fun removeAlbumCover(@Query("id") id: Int): CommonResult<Boolean?>

    /**
     * Album-scoped copy posted to the album-info path; copyMediaFiles further down posts to the
     * media-file path instead.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-info/copy-media")
    suspend fun copyAlbumMedia(@Body body: CopyAlbumMediaRequest): CommonResult<Boolean?>

    // ==================== 媒体文件 ====================

    @GET("/app-api/rog/media-file/page")
    suspend fun getMediaFilePage(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sortField") sortField: String = "fileCreateTime",
        @Query("sortOrder") sortOrder: String = "desc",
        @Query("albumId") albumId: Int? = null,
        @Query("includeAlbumIds") includeAlbumIds: String? = null,
        @Query("excludeAlbumIds") excludeAlbumIds: String? = null,
        @Query("fileType") fileType: String? = null,
        @Query("includeTagIds") includeTagIds: String? = null,
        @Query("excludeTagIds") excludeTagIds: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("day") day: Int? = null,
    ): CommonResult<PageData<MediaFileDto>>

    /**
     * sortField and sortOrder have no defaults here, so callers must pass them. Unlike
     * getMediaFilePage, the album include and exclude lists are not offered.
     */
    @GET("/app-api/rog/media-file/private-page")
    suspend fun getPrivateMediaFilePage(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sortField") sortField: String,
        @Query("sortOrder") sortOrder: String,
        @Query("albumId") albumId: Int? = null,
        @Query("fileType") fileType: String? = null,
        @Query("includeTagIds") includeTagIds: String? = null,
        @Query("excludeTagIds") excludeTagIds: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("day") day: Int? = null,
    ): CommonResult<PageData<MediaFileDto>>

    /**
     * Takes the same filters as getMediaFilePage but returns pages of MediaFileDateGroupDto.
     * dateSortOrder is a separate parameter from sortOrder and is omitted when null.
     */
    @GET("/app-api/rog/media-file/page-by-date")
    suspend fun getMediaFilePageByDate(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sortField") sortField: String = "fileCreateTime",
        @Query("sortOrder") sortOrder: String = "desc",
        @Query("dateSortOrder") dateSortOrder: String? = null,
        @Query("albumId") albumId: Int? = null,
        @Query("includeAlbumIds") includeAlbumIds: String? = null,
        @Query("excludeAlbumIds") excludeAlbumIds: String? = null,
        @Query("fileType") fileType: String? = null,
        @Query("includeTagIds") includeTagIds: String? = null,
        @Query("excludeTagIds") excludeTagIds: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("day") day: Int? = null,
    ): CommonResult<PageData<MediaFileDateGroupDto>>

    /**
     * Looks up a single file by id and returns MediaFileDetailDto rather than the MediaFileDto
     * used in the page lists.
     */
    @GET("/app-api/rog/media-file/get")
    suspend fun getMediaFile(@Query("id") id: Int): CommonResult<MediaFileDetailDto>

    /**
     * Posts SetPrivateRequest as JSON; private files are then read through
     * getPrivateMediaFilePage.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/set-private")
    suspend fun setPrivate(@Body body: SetPrivateRequest): CommonResult<Boolean?>

    /**
     * monthDay is required and passed as a plain string, and results come back paged as
     * HistoryYearGroupDto entries.
     */
    @GET("/app-api/rog/media-file/history-by-month-day")
    suspend fun getHistoryByMonthDay(
        @Query("monthDay") monthDay: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
    ): CommonResult<PageData<HistoryYearGroupDto>>

    /**
     * Omitting limit makes Kotlin pass the default, so the request carries limit=10 instead of
     * leaving the parameter out.
     */
    @GET("/app-api/rog/media-file/recommend")
    suspend fun getRecommendMedia(@Query("limit") limit: Int = 10): CommonResult<List<MediaFileDto>>

    /**
     * The unnamed file part must be a MultipartBody.Part that already carries its own form name.
     * Every other field is a named RequestBody part and is skipped when null, so a call with only
     * file sends a single part.
     */
    @Multipart
    @POST("/app-api/rog/media-file/upload")
    suspend fun uploadMediaFile(
        @Part file: MultipartBody.Part,
        @Part("identifier") identifier: RequestBody? = null,
        @Part("fileCreateTime") fileCreateTime: RequestBody? = null,
        @Part("width") width: RequestBody? = null,
        @Part("height") height: RequestBody? = null,
        @Part("duration") duration: RequestBody? = null,
        @Part("latitude") latitude: RequestBody? = null,
        @Part("longitude") longitude: RequestBody? = null,
        @Part("albumId") albumId: RequestBody? = null,
        @Part("groupId") groupId: RequestBody? = null,
        @Part("deviceName") deviceName: RequestBody? = null,
        @Part("platform") platform: RequestBody? = null,
        @Part("tags") tags: RequestBody? = null,
    ): CommonResult<Long>

    /**
     * Generic upload with just the file part. The payload is a String, not the Long returned by
     * uploadMediaFile.
     */
    @Multipart
    @POST("/app-api/infra/file/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
    ): CommonResult<String>

    /**
     * The payload is typed Any, so its shape is whatever the converter produces and callers cannot
     * rely on a fixed type.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/copy")
    suspend fun copyMediaFiles(@Body body: CopyMediaRequest): CommonResult<Any>

    /**
     * All ids travel in the one ids query string, which the caller builds; no body is sent.
     */
    @DELETE("/app-api/rog/media-file/delete-list")
    suspend fun deleteMediaFileList(@Query("ids") ids: String): CommonResult<Boolean?>

    // ==================== 公共标签 ====================

    @GET("/app-api/rog/media-file/tag-page")
    suspend fun getMediaFileTagPage(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("name") name: String? = null,
    ): CommonResult<PageData<TagPageItem>>

    /**
     * Creates a tag from a JSON body and returns an Int payload, matching createAlbum.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/tag-create")
    suspend fun createMediaFileTag(@Body body: CreateMediaFileTagRequest): CommonResult<Int>

    /**
     * Updates a tag through PUT with a JSON body, while deletion below needs only the query id.
     */
    @Headers("Content-Type: application/json")
    @PUT("/app-api/rog/media-file/tag-update")
    suspend fun updateMediaFileTag(@Body body: UpdateMediaFileTagRequest): CommonResult<Boolean?>

    /**
     * Deletes one tag by its query id; no body is sent.
     */
    @DELETE("/app-api/rog/media-file/tag-delete")
    suspend fun deleteMediaFileTag(@Query("id") id: Int): CommonResult<Boolean?>

    /**
     * Sets a tag's cover through PUT, mirroring updateAlbumCover for albums.
     */
    @Headers("Content-Type: application/json")
    @PUT("/app-api/rog/media-file/tag-update-cover")
    suspend fun updateTagCover(@Body body: TagCoverUpdateRequest): CommonResult<Boolean?>

    /**
     * Returns an unpaged tag list; when name is null, no name filter is sent.
     */
    @GET("/app-api/rog/tag/list")
    suspend fun getTagList(@Query("name") name: String? = null): CommonResult<List<TagInfo>>

    /**
     * removeTag and addTag share MediaFileTagUpdateRequest and differ only in path, so the same
     * request object works for either.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/remove-tag")
    suspend fun removeTag(@Body body: MediaFileTagUpdateRequest): CommonResult<Boolean?>

    /**
     * Same body type as removeTag; the path alone selects adding.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/add-tag")
    suspend fun addTag(@Body body: MediaFileTagUpdateRequest): CommonResult<Boolean?>

    // ==================== 收藏 ====================

    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/add-star")
    suspend fun addStar(@Body body: AddRemoveStarRequest): CommonResult<Boolean?>

    /**
     * Shares AddRemoveStarRequest with addStar; only the path decides whether the star is added or
     * removed.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/remove-star")
    suspend fun removeStar(@Body body: AddRemoveStarRequest): CommonResult<Boolean?>

    /**
     * Sort field and order are required here. There are no date filters and no album include or
     * exclude lists.
     */
    @GET("/app-api/rog/star-rel/media-file/page")
    suspend fun getStarredMediaFilePage(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sortField") sortField: String,
        @Query("sortOrder") sortOrder: String,
        @Query("albumId") albumId: Int? = null,
        @Query("fileType") fileType: String? = null,
        @Query("includeTagIds") includeTagIds: String? = null,
        @Query("excludeTagIds") excludeTagIds: String? = null,
    ): CommonResult<PageData<MediaFileDto>>

    // ==================== 相册标签 ====================

    @GET("/app-api/rog/media-file/album-tags")
    suspend fun getAlbumTags(@Query("albumId") albumId: Int): CommonResult<List<TagInfo>>

    /**
     * Shares AlbumTagUpdateRequest with albumRemoveTag; the result can be read back through
     * getAlbumTags.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/album-add-tag")
    suspend fun albumAddTag(@Body body: AlbumTagUpdateRequest): CommonResult<Boolean?>

    /**
     * Counterpart of albumAddTag, posted to the remove path.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/album-remove-tag")
    suspend fun albumRemoveTag(@Body body: AlbumTagUpdateRequest): CommonResult<Boolean?>

    // ==================== 相册协作 ====================

    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-info/share-to-group")
    suspend fun shareAlbumToGroup(@Body body: ShareAlbumToGroupRequest): CommonResult<Boolean?>

    /**
     * Reverses shareAlbumToGroup for the album and groups named in RemoveAlbumFromGroupRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-info/remove-from-group")
    suspend fun removeAlbumFromGroup(@Body body: RemoveAlbumFromGroupRequest): CommonResult<Boolean?>

    /**
     * albumId is a Long here while most album calls take an Int, so callers holding an Int must
     * widen it.
     */
    @GET("/app-api/rog/album-info/share-list/page")
    suspend fun getAlbumShareListPage(
        @Query("albumId") albumId: Long,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
    ): CommonResult<PageData<AlbumShareItemDto>>

    /**
     * Uses the same Long albumId and paging as getAlbumShareListPage but returns
     * AlbumSharedGroupItemDto items.
     */
    @GET("/app-api/rog/album-info/shared-group-list/page")
    suspend fun getAlbumSharedGroupListPage(
        @Query("albumId") albumId: Long,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
    ): CommonResult<PageData<AlbumSharedGroupItemDto>>

    /**
     * Unpaged call keyed by an Int albumId, returning AlbumSharedGroupDto entries.
     */
    @GET("/app-api/rog/album-info/shared-groups")
    suspend fun getAlbumSharedGroups(@Query("albumId") albumId: Int): CommonResult<List<AlbumSharedGroupDto>>

    /**
     * Sits under the group path rather than album-info and sends its JSON body through PUT.
     */
    @Headers("Content-Type: application/json")
    @PUT("/app-api/rog/group/update-my-member-name")
    suspend fun updateMyMemberName(@Body body: UpdateMyMemberNameRequest): CommonResult<Boolean?>

    // ==================== 设备相册 ====================

    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/device-file-md5-list")
    suspend fun getDeviceFileMd5List(@Body body: DeviceFileMd5ListRequest): CommonResult<DeviceFileMd5ListResponse>

    // ==================== 以图搜图 ====================

    /**
     * 上传本地图片搜索相似图片
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/search-similar-images")
    suspend fun searchSimilarImages(@Body body: SearchSimilarImagesRequest): CommonResult<SearchSimilarImagesDataDto>

    // ==================== 用户 ====================

    @GET("/app-api/rog/user/vip-plans")
    suspend fun getVipPlans(): CommonResult<List<VipPlanDto>>

    /**
     * Unpaged list fetched with no arguments, like getVipPlans.
     */
    @GET("/app-api/rog/user/vip-limits")
    suspend fun getVipLimits(): CommonResult<List<VipLimitDto>>

    /**
     * The payload is typed Any, so interpreting the response shape is left to the caller.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/user/request-pay")
    suspend fun requestVipPay(@Body body: VipPayRequest): CommonResult<Any>

    /**
     * Takes no arguments; updateProfile below sends changes as a JSON body through PUT.
     */
    @GET("/app-api/rog/user/profile")
    suspend fun getProfile(): CommonResult<UserProfileDto>

    @Headers("Content-Type: application/json")
    @PUT("/app-api/rog/user/update")
    suspend fun updateProfile(@Body body: UpdateUserProfileRequest): CommonResult<Boolean?>

    // ==================== 支付（Apple Pay） ====================

    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/user/apple-pay/verify")
    suspend fun verifyApplePay(@Body body: ApplePayVerifyRequest): CommonResult<Boolean?>

    // ==================== 重复图片检测 ====================

    /**
     * 获取重复图片分组
     *
     * @param limit 返回分组数量，默认 5
     * @param jobId 可选，指定搜索任务ID
     */
    @GET("/app-api/rog/media-file/duplicate-image-groups")
    suspend fun getDuplicateImageGroups(
        @Query("limit") limit: Int = 5,
        @Query("jobId") jobId: Long? = null,
    ): CommonResult<DuplicateGroupsDataDto>

    /**
     * 保留重复图片
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/media-file/keep-duplicate-images")
    suspend fun keepDuplicateImages(@Body body: BatchKeepDuplicateImagesRequest): CommonResult<Boolean?>

    // ==================== 反馈 ====================

    /**
     * 提交用户反馈
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/feedback/submit")
    suspend fun submitFeedback(@Body body: FeedbackSubmitRequest): CommonResult<Long>

    /**
     * 分页查询我的反馈列表
     *
     * 支持按类型、状态筛选。
     */
    @GET("/app-api/rog/feedback/my-page")
    suspend fun getFeedbackMyPage(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
        @Query("type") type: String? = null,
        @Query("status") status: String? = null,
    ): CommonResult<PageData<FeedbackItemDto>>
}
