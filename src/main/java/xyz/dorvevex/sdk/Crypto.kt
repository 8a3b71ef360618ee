/*
 * Abstraction for generating identifiers; AndroidCrypto supplies the random UUID implementation.
 */
package xyz.dorvevex.sdk

interface Crypto {
    fun uuid(): String
}
