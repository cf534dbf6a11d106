/*
 * Opens an app store page for a package by building an ordered list of store URIs from the
 * device's brand and manufacturer, then trying each one until one launches. openAppStore picks the
 * list and loops over it. tryOpen turns each string into an ACTION_VIEW intent and reports whether
 * startActivity threw. The result is true at the first URI that launches and false after every
 * candidate fails.
 */
package cn.evnevel.aitake.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.util.Locale

private const val TAG = "AppStoreLauncher"

/**
 * 应用商店启动工具
 * 按设备品牌选择商店链接，失败时尝试通用 market 链接
 */
object AppStoreLauncher {

    /**
     * 打开应用商店下载/更新应用
     * @param context 上下文
     * @param packageName 要跳转的包名，默认当前应用
     * @return 是否成功打开了应用商店
     */
    fun openAppStore(context: Context, packageName: String = context.packageName): Boolean {
        // Lowercasing with Locale.ROOT keeps the contains checks below independent of the device
        // language, so a locale with special case rules cannot change the match.
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

        val candidates = when {
            // Redmi
            brand.contains("") || brand.contains("redmi") || manufacturer.contains("") -> {
                listOf("mimarket://details?id=$packageName")
            }
            // 荣耀
            brand.contains("") || brand.contains("honor") || manufacturer.contains("") || manufacturer.contains("honor") -> {
                listOf("appmarket://details?id=$packageName", "market://details?id=$packageName")
            }
            // OPPO / realme
            brand.contains("oppo") || brand.contains("realme") || manufacturer.contains("oppo") || manufacturer.contains("realme") -> {
                // This store's scheme passes the package as packagename rather than id.
                listOf("oppomarket://details?packagename=$packageName", "market://details?id=$packageName")
            }
            // vivo
            brand.contains("vivo") || brand.contains("") || manufacturer.contains("vivo") || manufacturer.contains("") -> {
                listOf("vivomarket://details?id=$packageName", "market://details?id=$packageName")
            }
            // 三星
            brand.contains("samsung") || manufacturer.contains("samsung") -> {
                listOf("samsungapps://ProductDetail/$packageName", "market://details?id=$packageName")
            }
            brand.contains("") || manufacturer.contains("") -> {
                listOf("market://details?id=$packageName")
            }
            else -> {
                listOf("market://details?id=$packageName")
            }
        }

        // Candidates are tried in list order, and a later one is used only if every earlier one
        // threw.
        for (uri in candidates) {
            if (tryOpen(context, uri)) {
                Log.d(TAG, "打开应用商店成功: $uri")
                return true
            }
        }
        Log.w(TAG, "无法打开应用商店，包名=$packageName")
        return false
    }

    private fun tryOpen(context: Context, urlOrScheme: String): Boolean {
        return try {
            val uri = Uri.parse(urlOrScheme)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK lets startActivity work when the context is not an Activity, for
                // example an application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.d(TAG, "尝试打开失败: $urlOrScheme, ${e.message}")
            false
        }
    }
}
