/*
 * URL-safe Base64 string helpers: encoding swaps + and / for - and _ and strips padding; decoding
 * reverses the swaps and re-pads, so a 3-character input gets one =.
 */
@file:JvmName("EncoderKt")

package xyz.dorvevex.sdk

import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64

fun String.encodeBase64UrlSafe(): String {
    return encodeBase64().replace("+", "-").replace("/", "_").trimEnd('=')
}

fun String.decodeBase64UrlSafe(): String {
    val s = replace("-", "+").replace("_", "/")
    val padding = "=".repeat(4 - s.length % 4)
    return (s + padding).decodeBase64String()
}
