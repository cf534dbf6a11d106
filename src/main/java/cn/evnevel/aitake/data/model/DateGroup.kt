/*
 * Groups local photo items under one date and computes upload-state flags on every read, so they
 * follow the current items list rather than stored values.
 */
package cn.evnevel.aitake.data.model

/**
 * 日期分组
 */
data class DateGroup(
    val id: String,
    val dateString: String,
    val dateMillis: Long,
    val items: List<LocalPhotoItem>
) {
    /**
     * 是否全部已上传
     */
    val allUploaded: Boolean
        get() = items.all { it.uploadStatus == UploadStatus.UPLOADED }

    /**
     * 是否有未上传的媒体
     */
    val hasUnuploaded: Boolean
        get() = items.any { it.uploadStatus == UploadStatus.NOT_UPLOADED }
    
    /**
     * 是否有等待上传的媒体
     */
    val hasWaiting: Boolean
        get() = items.any { it.uploadStatus == UploadStatus.WAITING }
    
    /**
     * True if any item is uploading or waiting; an empty group gives false here, whereas
     * allUploaded gives true for an empty list.
     */
    val hasPendingUpload: Boolean
        get() = items.any { it.isUploading || it.uploadStatus == UploadStatus.WAITING }
}
