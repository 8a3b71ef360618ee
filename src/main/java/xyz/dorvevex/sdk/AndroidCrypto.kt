/*
 * Crypto implementation whose uuid is a freshly generated random version 4 UUID string.
 */
package xyz.dorvevex.sdk

import java.util.UUID

class AndroidCrypto : Crypto {
    override fun uuid(): String {
        return UUID.randomUUID().toString()
    }
}
