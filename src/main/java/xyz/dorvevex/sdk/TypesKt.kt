/*
 * Exposes a DorveVexJsonObject's jsonObject under the property name data.
 */
@file:JvmName("TypesKt")

package xyz.dorvevex.sdk

import kotlinx.serialization.json.JsonObject

val DorveVexJsonObject.data: JsonObject
    get() = this.jsonObject
