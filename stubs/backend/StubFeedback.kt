// Stand-in for the backend's user feedback (rog/feedback/submit, rog/feedback/my-page), part of
// BackendStub. Written from RogApi.kt, FeedbackSubmitRequest and FeedbackItemDto. Each user sees
// only what they sent, newest first. A new item has no status (no one here handles it).
// createTime is "yyyy-MM-dd HH:mm:ss" in this JVM's time zone.
package cn.evnevel.aitake.stubs.backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StubFeedback(val id: Long, val userId: Long, val type: String, val content: String, val contact: String?,
                   val createTime: Long = System.currentTimeMillis()) {
    var status: String? = null
}

@Suppress("UNCHECKED_CAST")
private val BackendStub.feedback: MutableList<StubFeedback>
    get() = synchronized(this) { config.getOrPut("feedback") { mutableListOf<StubFeedback>() } as MutableList<StubFeedback> }

// ── test-facing ─────────────────────────────────────────────────────

fun BackendStub.feedbackOf(userId: Long): List<StubFeedback> = synchronized(this) { feedback.filter { it.userId == userId } }

// ── endpoints ───────────────────────────────────────────────────────

internal fun BackendStub.feedbackEndpoints() {
    route("POST", "rog/feedback/submit") { call ->
        val body = call.json()
        fun text(name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        val type = text("type") ?: throw StubError(400, "缺少参数 type")
        if (type != "FEEDBACK" && type != "COMPLAINT") throw StubError(400, "反馈类型不正确")
        val content = text("content") ?: throw StubError(400, "反馈内容不能为空")
        StubFeedback(newId(), call.user.id, type, content, text("contact")).also { feedback += it }.id
    }
    route("GET", "rog/feedback/my-page") { call ->
        val list = feedback.filter { it.userId == call.user.id }
            .filter { f -> call.q("type").let { it == null || it == f.type } }
            .filter { f -> call.q("status").let { it == null || it == f.status } }
            .sortedByDescending { it.id }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        pageOf(list.map { f ->
            mapOf("id" to f.id, "type" to f.type, "content" to f.content, "contact" to f.contact,
                "status" to f.status, "createTime" to time.format(Date(f.createTime)))
        }, call)
    }
}
