/*
 * Holds one image or video from the local album: its content URI, dimensions and MIME type, plus a
 * mutable upload status.
 */
package cn.evnevel.aitake.data.model

import android.net.Uri

/**
 * 本地相册中的媒体项 领域模型（纯本地）
 */
data class LocalPhotoItem(
    val id: String,
    val contentUri: Uri,
    val dateTakenMs: Long?,
    val width: Int,
    val height: Int,
    val mimeType: String?,
    val isVideo: Boolean,
    val durationMs: Long? = null,
    var uploadStatus: UploadStatus = UploadStatus.NOT_UPLOADED
) {
    /**
     * True only while uploadStatus is UPLOADING.
     */
    val isUploading: Boolean get() = uploadStatus == UploadStatus.UPLOADING
}
