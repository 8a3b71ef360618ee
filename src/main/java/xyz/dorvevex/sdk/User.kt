/*
 * Serializable user identity, sent as its email in signing payloads.
 */
package xyz.dorvevex.sdk

import kotlinx.serialization.Serializable

@Serializable
data class User(val email: String)
