package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.CommonResult
import cn.evnevel.aitake.data.model.PageData
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * 标准分组 API 接口
 */
interface GroupApi {

    // ========== 基础管理 ==========

    /**
     * 创建分组
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/group/create")
    suspend fun createGroup(@Body body: CreateGroupRequest): CommonResult<Int>

    /**
     * 更新分组
     */
    @Headers("Content-Type: application/json")
    @PUT("/app-api/rog/group/update")
    suspend fun updateGroup(@Body body: UpdateGroupRequest): CommonResult<Boolean?>

    /**
     * 删除分组
     */
    @DELETE("/app-api/rog/group/delete")
    suspend fun deleteGroup(@Query("id") id: Int): CommonResult<Boolean?>

    /**
     * 获取当前用户加入的所有分组
     */
    @GET("/app-api/rog/group/my-groups")
    suspend fun getMyGroups(): CommonResult<List<GroupInfoDto>>

    /**
     * 获取下拉列表数据
     */
    @GET("/app-api/rog/group/select-list-data")
    suspend fun getGroupSelectList(): CommonResult<List<GroupSelectDto>>

    // ========== 成员管理 ==========

    /**
     * 获取成员角色字典
     */
    @GET("/app-api/rog/group/member-role-dict")
    suspend fun getMemberRoleDict(): CommonResult<List<RoleDictItemDto>>

    /**
     * 更新分组成员
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/group/update-member")
    suspend fun updateMember(@Body body: UpdateMemberRequest): CommonResult<Boolean?>

    /**
     * 移除成员
     */
    @DELETE("/app-api/rog/group/remove-member")
    suspend fun removeMember(@Query("memberId") memberId: Int): CommonResult<Boolean?>

    /**
     * 退出分组
     */
    @DELETE("/app-api/rog/group/leave")
    suspend fun leaveGroup(@Query("groupId") groupId: Int): CommonResult<Boolean?>

    // ========== 邀请 ==========

    /**
     * 获取分组邀请链接
     */
    @GET("/app-api/rog/group/invite-link")
    suspend fun getInviteLink(@Query("groupId") groupId: Int): CommonResult<InviteLinkDto>

    /**
     * 通过邀请码获取邀请详情
     */
    @GET("/app-api/rog/group/get-link-data")
    suspend fun getLinkData(@Query("code") code: String): CommonResult<GroupInviteLinkDetailDto>

    /**
     * 通过邀请码加入分组
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/group/join-by-link")
    suspend fun joinByLink(@Body body: JoinByLinkRequest): CommonResult<Boolean?>

    // ========== 分组相册 ==========

    /**
     * 获取分组内的标准相册列表
     */
    @GET("/app-api/rog/album-group/album-page")
    suspend fun getGroupAlbumPage(
        @Query("groupId") groupId: Int,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): CommonResult<PageData<GroupAlbumInfoDto>>

    // ========== 相册关联 ==========

    /**
     * 将标准相册添加到分组
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/add")
    suspend fun addToGroup(@Body body: AlbumGroupAddRequest): CommonResult<Boolean?>

    /**
     * 从分组移除标准相册
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/remove")
    suspend fun removeFromGroup(@Body body: AlbumGroupRemoveRequest): CommonResult<Boolean?>

    /**
     * 复制相册
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/copy-album")
    suspend fun copyAlbum(@Body body: CopyAlbumRequest): CommonResult<Boolean?>

    /**
     * 复制相册内媒体
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/copy-album-medias")
    suspend fun copyAlbumMedias(@Body body: CopyAlbumMediasRequest): CommonResult<Boolean?>

    /**
     * 将分组相册复制到自己的标准相册中
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/copy-group-albums")
    suspend fun copyGroupAlbumsToMyAlbums(@Body body: CopyGroupAlbumsRequest): CommonResult<Boolean?>

    /**
     * 分享媒体文件到标准相册
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/share-media-to-album")
    suspend fun shareMediaToAlbum(@Body body: ShareMediaToAlbumRequest): CommonResult<Boolean?>

    /**
     * 从分组相册中移除相册内的媒体
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/rog/album-group/remove-album-medias")
    suspend fun removeAlbumMedias(@Body body: RemoveAlbumMediasRequest): CommonResult<Boolean?>

    // ========== 媒体浏览 ==========

    /**
     * 获取分组内媒体分页列表
     */
    @GET("/app-api/rog/album-group/media-file-page")
    suspend fun getGroupMediaFilePage(
        @Query("groupId") groupId: Int,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sortField") sortField: String? = "fileCreateTime",
        @Query("sortOrder") sortOrder: String? = "desc",
        @Query("fileType") fileType: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("day") day: Int? = null,
        @Query("isOwner") isOwner: Boolean = false
    ): CommonResult<PageData<GroupMediaFileDto>>

    /**
     * 获取分组相册内媒体分页列表
     */
    @GET("/app-api/rog/album-group/album-media-page")
    suspend fun getGroupAlbumMediaPage(
        @Query("groupId") groupId: Int,
        @Query("albumId") albumId: Int? = null,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sortField") sortField: String? = "fileCreateTime",
        @Query("sortOrder") sortOrder: String? = "desc",
        @Query("fileType") fileType: String? = null,
        @Query("includeTagIds") includeTagIds: String? = null,
        @Query("excludeTagIds") excludeTagIds: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("day") day: Int? = null,
        @Query("isOwner") isOwner: Boolean = false
    ): CommonResult<PageData<GroupMediaFileDto>>

    /**
     * 获取分组相册内按日期分组的媒体分页
     */
    @GET("/app-api/rog/album-group/album-media-page-by-date")
    suspend fun getGroupAlbumMediaPageByDate(
        @Query("groupId") groupId: Int,
        @Query("albumId") albumId: Int? = null,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sortField") sortField: String? = "fileCreateTime",
        @Query("sortOrder") sortOrder: String? = "desc",
        @Query("dateSortOrder") dateSortOrder: String? = null,
        @Query("fileType") fileType: String? = null,
        @Query("includeTagIds") includeTagIds: String? = null,
        @Query("excludeTagIds") excludeTagIds: String? = null,
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("day") day: Int? = null,
        @Query("isOwner") isOwner: Boolean = false
    ): CommonResult<PageData<GroupMediaFileDateGroupDto>>
}
