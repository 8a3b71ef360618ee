/*
 * Returns a new AndroidCrypto on every call; Java callers see class CryptoKt.
 */
@file:JvmName("CryptoKt")

package xyz.dorvevex.sdk

fun getCrypto(): Crypto {
    return AndroidCrypto()
}
