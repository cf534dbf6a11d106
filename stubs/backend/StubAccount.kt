// Stand-in for the backend's sign-in, user, config and file endpoints (part of BackendStub).
// The SMS code "sent" is only recorded here and printed to the log; sms-login accepts exactly
// that code for that phone. One-click login accepts the tokens of the carrier stand-in
// (stubs/carrier/OneClickLoginSdk.kt), which name the SIM's number.
package cn.evnevel.aitake.stubs.backend

import com.google.gson.JsonObject
import kotlin.random.Random

/** The latest app version the stand-in reports; a test or the start command sets it. */
var BackendStub.latestVersion: Int
    get() = config["latestVersion"] as Int? ?: 0
    set(value) { config["latestVersion"] = value }

/** Whether one-click login is enabled, as the server's config says. */
var BackendStub.oneClickEnabled: Boolean
    get() = config["oneClickEnabled"] as Boolean? ?: true
    set(value) { config["oneClickEnabled"] = value }

/** The last SMS code recorded for a phone. */
fun BackendStub.smsCodeFor(mobile: String): String? = smsCodes[mobile]

private const val TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L

private fun BackendStub.issueTokens(user: StubUser): Map<String, Any> {
    val access = "at-" + Random.nextLong().toULong().toString(16)
    val refresh = "rt-" + Random.nextLong().toULong().toString(16)
    accessTokens[access] = user.id
    refreshTokens[refresh] = user.id
    return mapOf("userId" to user.id, "accessToken" to access, "refreshToken" to refresh,
        "expiresTime" to System.currentTimeMillis() + TOKEN_LIFETIME_MS)
}

internal fun BackendStub.authEndpoints() {
    route("POST", "member/auth/send-sms-code") { call ->
        val mobile = call.json().get("mobile")?.asString.orEmpty()
        if (!Regex("1\\d{10}").matches(mobile)) throw StubError(400, "手机号格式不正确")
        val code = Random.nextInt(100000, 1000000).toString()
        smsCodes[mobile] = code
        log("SMS code for $mobile: $code")
        true
    }
    route("POST", "member/auth/sms-login") { call ->
        val body = call.json()
        val mobile = body.get("mobile")?.asString.orEmpty()
        val code = body.get("code")?.asString.orEmpty()
        if (code.isEmpty() || smsCodes[mobile] != code) throw StubError(400, "验证码不正确")
        smsCodes.remove(mobile)
        issueTokens(userByMobile(mobile))
    }
    route("POST", "member/auth/refresh-token") { call ->
        val userId = call.q("refreshToken")?.let { refreshTokens.remove(it) } ?: throw StubError(401, "刷新令牌已失效")
        issueTokens(users.getValue(userId))
    }
    route("POST", "member/auth/logout") { call ->
        call.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens.remove(it) }
        true
    }
    route("GET", "member/auth/one-click-login/config") { mapOf("enabled" to oneClickEnabled) }
    route("POST", "member/auth/one-click-login") { call ->
        val token = call.json().get("accessToken")?.asString.orEmpty()
        val mobile = token.removePrefix("carrier:").takeIf { token.startsWith("carrier:") && Regex("1\\d{10}").matches(it) }
            ?: throw StubError(400, "一键登录校验失败")
        issueTokens(userByMobile(mobile)).plus("expiresTime" to
            java.time.Instant.ofEpochMilli(System.currentTimeMillis() + TOKEN_LIFETIME_MS).toString().take(19))
    }
    route("GET", "rog/config/latest-version") { mapOf("version" to latestVersion) }
    route("GET", "rog/user/profile") { call -> profileOf(call.user) }
    route("PUT", "rog/user/update") { call ->
        val body: JsonObject = call.json()
        val nickname = body.get("nickname")?.asString.orEmpty()
        if (nickname.isBlank()) throw StubError(400, "昵称不能为空")
        call.user.nickname = nickname
        call.user.avatar = body.get("avatar")?.asString?.takeIf { it.isNotBlank() }
        true
    }
    route("POST", "infra/file/upload") { call ->
        call.user
        val (name, bytes) = call.parts["file"] ?: throw StubError(400, "缺少文件")
        val file = storeFile(name ?: "file", "application/octet-stream", bytes)
        fileUrl(file)
    }
}

fun BackendStub.profileOf(user: StubUser): Map<String, Any?> {
    val vip = user.vipEndDate?.let { it >= java.time.LocalDate.now().toString() } == true
    val owned = media.filter { it.ownerId == user.id }
    val usedBytes = owned.sumOf { it.size }.toDouble()
    return mapOf("id" to user.id, "nickname" to user.nickname, "avatar" to user.avatar, "isVip" to vip,
        "vipEndDate" to user.vipEndDate, "photoCount" to owned.size, "usedSpaceSize" to usedBytes,
        "usedSpaceSizeGb" to usedBytes / (1024.0 * 1024 * 1024),
        "storageLimit" to if (vip) "1TB" else "10GB")
}
