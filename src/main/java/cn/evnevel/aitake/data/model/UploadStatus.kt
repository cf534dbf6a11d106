package cn.evnevel.aitake.data.model

/**
 * 上传状态
 */
enum class UploadStatus {
    /** 未上传 */
    NOT_UPLOADED,
    /** 等待上传 */
    WAITING,
    /** 上传中 */
    UPLOADING,
    /** 已上传 */
    UPLOADED
}
