/*
 * Defines the app's fixed colour values and a light-only MaterialTheme that maps them onto
 * primary, background, surface and text roles. Colours not mapped here keep lightColorScheme's
 * defaults.
 */
package cn.evnevel.aitake.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 品牌主色：登录按钮、选中态、强调文字 */
val loginPrimary = Color(0xFF2F6BFF)
val aitakeBlue = Color(0xFF1E88E5)
val aitakeLine = Color(0xFFE3E5EA)
val aitakePageBg = Color(0xFFF4F5F7)
val aitakeProfileBg = Color(0xFFDCE7FF)
val aitakeSectionBg = Color(0xFFFFFFFF)
val aitakeTextPrimary = Color(0xFF1A1C20)
val aitakeTextSecondary = Color(0xFF5C6270)
val aitakeTextTertiary = Color(0xFF9299A6)

@Composable
fun AitakeAndroidTheme(content: @Composable () -> Unit) {
    // Screens also use these values directly, such as aitakePageBg and aitakeSectionBg in the tag
    // screens. Changing a value here therefore affects both themed and hard-wired uses.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = loginPrimary,
            secondary = aitakeBlue,
            background = aitakePageBg,
            surface = aitakeSectionBg,
            onSurface = aitakeTextPrimary,
            onSurfaceVariant = aitakeTextSecondary,
            outlineVariant = aitakeLine,
        ),
        content = content
    )
}
