/*
 * Returns the Android Platform implementation for a given app context.
 */
@file:JvmName("PlatformKt")

package xyz.dorvevex.sdk

fun getPlatform(appContext: AppContext): Platform = AndroidPlatform(appContext)
