/*
 * Declares the four bottom-bar tabs, each with its route, label and icon; MainTabView registers
 * these routes and MainTabBar shows the bar only on them.
 */
package cn.evnevel.aitake.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoAlbum
import androidx.compose.ui.graphics.vector.ImageVector

/** 主界面底部的四个标签页 */
sealed class TabScreen(val route: String, val title: String, val icon: ImageVector) {
    data object Home : TabScreen("home", "首页", Icons.Filled.Home)
    data object Group : TabScreen("group", "群组", Icons.Filled.Groups)
    data object Album : TabScreen("album", "相册", Icons.Filled.PhotoAlbum)
    data object Profile : TabScreen("profile", "我的", Icons.Filled.Person)

    companion object {
        /**
         * Being a getter, it builds a new list on each read, always in the bar's left-to-right
         * order.
         */
        val all: List<TabScreen> get() = listOf(Home, Group, Album, Profile)
    }
}
