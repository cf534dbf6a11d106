package cn.evnevel.aitake.util
