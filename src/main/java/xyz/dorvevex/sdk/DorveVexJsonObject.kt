package xyz.dorvevex.sdk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Base of the SDK's JSON wrappers: holds a parsed [JsonObject], given as it is or as raw JSON text.
 */
open class DorveVexJsonObject(val jsonObject: JsonObject) {
    constructor(jsonString: String) : this(Json.parseToJsonElement(jsonString).jsonObject)
}
